// Stand-in for the GDT ad SDK (com.qq.e) in this project: what a loaded ad is about.
package com.qq.e.comm.pi;

public interface AdData {
    String getTitle();

    int getAdPatternType();
}
