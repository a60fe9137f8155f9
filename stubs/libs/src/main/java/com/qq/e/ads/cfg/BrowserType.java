// Stand-in for the GDT ad SDK (com.qq.e) in this project: where an ad's landing page opens; no ad is ever shown.
package com.qq.e.ads.cfg;

public enum BrowserType {
    Default, Inner, Sys
}
