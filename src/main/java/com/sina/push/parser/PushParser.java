package com.sina.push.parser;

import com.sina.push.response.PushDataPacket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a push message's head (its id) and body (JSON with the target "appid") into the packet
 * broadcast to the app.
 */
public class PushParser {

    public static PushDataPacket parse(String head, String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        return new PushDataPacket(body, json.optInt("appid"), head);
    }
}
