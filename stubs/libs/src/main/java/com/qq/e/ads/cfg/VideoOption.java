// Stand-in for the GDT ad SDK (com.qq.e) in this project: playback options for video ads, which have no effect since no ad is ever shown.
package com.qq.e.ads.cfg;

public class VideoOption {
    public static final class Builder {
        public Builder setAutoPlayMuted(boolean muted) { return this; }
        public Builder setAutoPlayPolicy(int policy) { return this; }
        public VideoOption build() { return new VideoOption(); }
    }
}
