package com.sina.push.service.message;

import android.os.Bundle;

/**
 * The gdid the server registered, carried in the KEY_MSG_GDID bundle of broadcast 10003.
 */
public class GdidServiceMsg {
    private String gdid;

    public String getGdid() {
        return gdid;
    }

    public void setGdid(String gdid) {
        this.gdid = gdid;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("gdid", gdid);
        return bundle;
    }

    public void parserFromBundle(Bundle bundle) {
        gdid = bundle == null ? null : bundle.getString("gdid");
    }
}
