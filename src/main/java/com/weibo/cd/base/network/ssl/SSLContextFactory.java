/*
 * Provides a lazily created shared factory that builds SSL contexts using the platform's default
 * key and trust managers.
 */
package com.weibo.cd.base.network.ssl;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

public class SSLContextFactory {
    private static SSLContextFactory instance;

    private SSLContextFactory() {

    }

    /**
     * The null check is repeated inside the lock so that two racing threads do not both construct
     * an instance.
     */
    public static  SSLContextFactory getInstance() {

        if(instance == null) {
            synchronized (SSLContextFactory.class) {
                if(instance == null) {
                    instance = new SSLContextFactory();
                }
            }
        }

        return instance;
    }

    public SSLContext createSSLContext() throws Exception {
        SSLContext ctx;
        try {
            ctx = SSLContext.getInstance("TLS");
        } catch (Exception e) {
            ctx = SSLContext.getInstance("LLS");
        }
        // Passing null managers makes JSSE use its default key managers and trust store; a fresh
        // SecureRandom seeds the context.
        ctx.init(null, null, new SecureRandom());
        return ctx;
    }
}
