package com.weibo.cd.base.network.cache;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

final class Util {
    /**
     * The one charset the cache's files are read and written in.
     */
    static final Charset CHARSET = StandardCharsets.UTF_8;
}
