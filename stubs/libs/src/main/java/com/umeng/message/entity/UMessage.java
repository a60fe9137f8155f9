// Stand-in for Umeng push (com.umeng.message) in this project: a push message read from its JSON form ({msg_id, body: {title, text, after_open, custom...}, extra: {...}}).
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
    public String msg_id;
    public String title;
    public String ticker;
    public String text;
    public String icon;
    public String largeIcon;
    public String expand_image;
    public String after_open;
    public String url;
    public String activity;
    public String custom;
    public Map<String, String> extra;
    public boolean clickOrDismiss;

    public UMessage(JSONObject json) throws JSONException {
        msg_id = json.optString("msg_id", null);
        JSONObject body = json.optJSONObject("body");
        if (body == null) body = new JSONObject();
        title = body.optString("title", null);
        ticker = body.optString("ticker", null);
        text = body.optString("text", null);
        icon = body.optString("icon", null);
        largeIcon = body.optString("largeIcon", null);
        expand_image = body.optString("expand_image", null);
        after_open = body.optString("after_open", null);
        url = body.optString("url", null);
        activity = body.optString("activity", null);
        custom = body.optString("custom", null);
        JSONObject extras = json.optJSONObject("extra");
        if (extras != null) {
            extra = new HashMap<>();
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, extras.getString(key));
            }
        }
    }
}
