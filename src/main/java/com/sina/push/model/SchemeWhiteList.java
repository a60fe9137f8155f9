package com.sina.push.model;

import java.util.ArrayList;

/**
 * The from and wm values a lock-screen scheme may launch for; empty lists allow all.
 */
public class SchemeWhiteList {
    private ArrayList<String> fromList = new ArrayList<>();
    private ArrayList<String> wmList = new ArrayList<>();

    public ArrayList<String> getFromList() {
        return fromList;
    }

    public void setFromList(ArrayList<String> fromList) {
        this.fromList = fromList;
    }

    public ArrayList<String> getWmList() {
        return wmList;
    }

    public void setWmList(ArrayList<String> wmList) {
        this.wmList = wmList;
    }
}
