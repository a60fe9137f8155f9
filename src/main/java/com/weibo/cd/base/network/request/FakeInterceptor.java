package com.weibo.cd.base.network.request;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * The app adds this interceptor to its client, but the code holds no fake answers for it to give:
 * every request goes on to the network unchanged.
 */
public class FakeInterceptor implements Interceptor {

    public FakeInterceptor(Context context) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
