/*
 * Logs each OkHttp call that passes through the chain, at the current level. NONE forwards the
 * request untouched. BASIC writes the request line and a result line with status, URL and elapsed
 * time. ALL also writes headers and bodies on both sides. Failures are logged with a stack trace
 * and rethrown. A body is printed only if it is not content-encoded and its first bytes look like
 * text to isPlaintext; the response body is read from a copy so the caller can still consume it.
 */
package com.weibo.cd.base.network.request;

import android.util.Log;

import com.weibo.cd.base.util.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import okio.Buffer;
import okio.BufferedSource;

public class LogInterceptor  implements Interceptor {
    private final static Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Volatile so that a level written on one thread is seen by calls running on other threads;
     * defaults to BASIC.
     */
    private volatile Level level = Level.BASIC;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }

        // The URL is percent-decoded for readability, which also turns '+' into a space in the log
        // line.
        Logger.debug("Request", "--> " + request.method() + " " + URLDecoder.decode(request.url().toString()));

        // Fixed once per call so the request and response sections agree even if the level changes
        // mid-call.
        boolean logBody = level == Level.ALL;
        if (logBody) {
            logRequest(request);
        }

        long startNs = System.nanoTime();
        Response response;
        try {
            // A failure skips the timing line; it is logged with its stack trace and then
            // rethrown, so callers still see the exception.
            response = chain.proceed(request);
        } catch (Exception e) {
            Logger.error("Request", "<-- FAILED: "
                    + URLDecoder.decode(request.url().toString())
                    + "\n"
                    + Log.getStackTraceString(e));
            throw e;
        }
        // Times only the downstream chain, e.g. a 250,000,000 ns difference logs as 250ms.
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        StringBuilder requestInfo = new StringBuilder();
        requestInfo.append("<-- ")
                .append(response.code())
                .append(" ")
                .append(response.message())
                .append(" ")
                .append(URLDecoder.decode(response.request().url().toString()))
                .append(" ")
                .append("(")
                .append(tookMs)
                .append("ms)");
        // Only status 200 is logged as info; every other code, including 204 or 304, is logged as
        // an error.
        if(response.code() == 200) {
            Logger.info("Request", requestInfo.toString());
        } else {
            Logger.error("Request", requestInfo.toString());
        }

        if (logBody) {
            logResponse(response);
        }


        return response;
    }

    public enum Level {
        NONE,       //no logging
        BASIC,      //request line and response status only
        ALL;        //also headers and bodies
    }

    /**
     * Content-Type and Content-Length are taken from the body first, because they may be absent
     * from the headers; the header loop then skips them so they are not printed twice.
     */
    private void logRequest(Request request) throws IOException {

        RequestBody requestBody = request.body();
        boolean hasRequestBody = requestBody != null;

        if (hasRequestBody) {

            if (requestBody.contentType() != null) {
                Logger.verbose("Request", "Content-Type: " + requestBody.contentType());
            }
            // -1 means the length is unknown, so it is not printed.
            if (requestBody.contentLength() != -1) {
                Logger.verbose("Request", "Content-Length: " + requestBody.contentLength());
            }
        }

        Headers headers = request.headers();
        for (int i = 0, count = headers.size(); i < count; i++) {
            String name = headers.name(i);

            if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                Logger.verbose("Request", name + ": " + headers.value(i));
            }
        }

        if (!hasRequestBody) {
            Logger.verbose("Request", "--> END " + request.method());
        } else if (isEncoded(request.headers())) {
            Logger.verbose("Request", "--> END " + request.method() + " (encoded body omitted)");
        } else {

            // The whole body is written into a memory buffer just for logging, separately from the
            // write that sends it.
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);

            Charset charset = utf8Charset;
            MediaType contentType = requestBody.contentType();
            if (contentType != null) {
                // The charset named in the media type is used, falling back to UTF-8 when none is
                // given.
                charset = contentType.charset(utf8Charset);
            }

            if (isPlaintext(buffer)) {
                Logger.debug("Request", buffer.readString(charset));
                // The reported length comes from contentLength, so it can read -1 when the length
                // is unknown.
                Logger.verbose("Request", "--> END " + request.method() + " (" + requestBody.contentLength() + "-byte body)");
            } else {
                Logger.verbose("Request", "--> END " + request.method() + " (binary " + requestBody.contentLength() + "-byte body omitted)");
            }
        }
    }

    private void logResponse(Response response) throws IOException {

        Headers headers = response.headers();
        for (int i = 0, count = headers.size(); i < count; i++) {
            Logger.verbose("Request", headers.name(i) + ": " + headers.value(i));
        }

        // hasBody is false for responses that carry no body by protocol, such as HEAD requests or
        // 204 and 304 statuses.
        if (!HttpHeaders.hasBody(response)) {
            Logger.verbose("Request", "<-- END HTTP");
        } else if (isEncoded(response.headers())) {
            Logger.verbose("Request","<-- END HTTP (encoded body omitted)");
        } else {

            ResponseBody responseBody = response.body();
            if(responseBody == null) return;
            BufferedSource source = responseBody.source();
            // buffer the whole body so it can be read without consuming it
            source.request(Long.MAX_VALUE);
            // This is the source's own buffer, so it is read only through a clone below, which
            // leaves the body intact for the caller.
            Buffer buffer = source.buffer();

            Charset charset = utf8Charset;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                try {
                    charset = contentType.charset(utf8Charset);
                } catch (UnsupportedCharsetException e) {
                    Logger.verbose("Request","Couldn't decode the response body; charset is likely malformed.");
                    Logger.verbose("Request","<-- END HTTP");

                    return;
                }
            }

            if (!isPlaintext(buffer)) {
                Logger.verbose("Request", "<-- END HTTP (binary " + buffer.size() + "-byte body omitted)");
                return;
            }

            // A content length of 0 skips printing, while -1 (unknown) still prints whatever was
            // buffered.
            if (responseBody.contentLength() != 0) {
                Logger.debug("Request", buffer.clone().readString(charset));
            }

            Logger.verbose("Request","<-- END HTTP (" + buffer.size() + "-byte body)");
        }
    }

    //checks the first code points of the body to guess whether it is plain text
    private boolean isPlaintext(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            // At most 64 bytes are examined, e.g. a 10-byte body copies all 10; copyTo leaves the
            // original buffer unread.
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                // At most 16 code points are read; a multi-byte sequence cut off by the end of the
                // copied bytes throws EOFException, which counts as binary.
                int codePoint = prefix.readUtf8CodePoint();
                // Tab, newline and other whitespace are allowed; any other control character marks
                // the body as binary.
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;

        } catch (EOFException e) {
            return false;
        }
    }

    private boolean isEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        // A missing header or "identity" means the body is unencoded; any other value, such as
        // gzip, is treated as encoded.
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }
}
