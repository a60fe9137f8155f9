// Stand-in for the GDT ad SDK (com.qq.e) in this project: the view of a loaded native ad; never created, since no ad loads.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

import com.qq.e.comm.pi.AdData;

public class NativeExpressADView extends FrameLayout {
    private final AdData boundData;

    NativeExpressADView(Context context, AdData data) {
        super(context);
        boundData = data;
    }

    public AdData getBoundData() { return boundData; }
    public void setAdSize(ADSize size) {}
    public void setMediaListener(NativeExpressMediaListener listener) {}
    /** Nothing to draw: no ad content exists. */
    public void render() {}
    public void destroy() { removeAllViews(); }
}
