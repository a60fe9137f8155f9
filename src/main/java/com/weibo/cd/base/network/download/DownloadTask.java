/*
 * Downloads one URL into a file as a background task, resuming from the length of any file already
 * at the path by sending a byte-range request. An OkHttp network interceptor wraps each response
 * body, so every read updates the downloaded and total lengths and posts a progress callback. When
 * the download ends, the result status is set and the finish listener is posted, unless the task
 * was cancelled. Cancelling aborts calls, deletes the file and drops the listeners. The cancelled
 * flag and handler used here come from SimpleTask.
 */
package com.weibo.cd.base.network.download;

import androidx.lifecycle.LifecycleOwner;

import com.weibo.cd.base.util.Logger;
import com.weibo.cd.base.util.task.SimpleTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public class DownloadTask extends SimpleTask {

    protected String filePath;
    /**
     * Starts at -1 and carries this task, so the finish listener can tell which job ended.
     */
    protected DownloadResult result = new DownloadResult(-1, this, null);
    protected ArrayList<IDownloadProgressListener> progressListeners = new ArrayList<>();
    protected IDownloadFinishListener finishListener;
    protected String url;
    protected OkHttpClient client;

    protected long totalLength = 0;
    protected long downloadedLength = 0;

    /**
     * Counts downloadFile calls over the task's whole life and is never reset.
     */
    protected int retryCount = 0;

    public DownloadTask(String url, String filePath) {
        this(null, url, filePath);
    }

    public DownloadTask(LifecycleOwner owner, String url, String path) {
        this(owner, url, path, null);
    }

    public DownloadTask(LifecycleOwner owner, String url, String path, ExecutorService threadPool) {
        super(owner, threadPool);
        this.url = url;
        this.filePath = path;
        client = buildClient();
    }

    @Override
    protected void doInBackground() {
        download();
    }

    public void download() {
        boolean rs = false;
        // downloadFile raises retryCount before trying. The first call takes it to 1 and
        // downloads; a second call takes it to 2 and returns false at once, so the loop ends after
        // that call.
        while (!cancelled.get() && retryCount < 2) {
            rs = downloadFile(this.url, filePath);
            if (rs) {
                Logger.info("DownloadTask", this.url + " 下载成功");
                break;
            } else
                Logger.error("DownloadTask", this.url + " 下载失败:" + retryCount);
        }
        if (rs)
            result.setStatus(0);
        else
            result.setStatus(-1);

        // A cancelled task posts nothing, so no finish callback follows cancel.
        if (!cancelled.get()) {
            handler.post(() -> dispatchFinish());
        }
    }

    private void dispatchFinish() {
        if (finishListener != null) {
            finishListener.onDownloadFinish(result);
        }
    }

    public long getDownloadedLength() {
        return downloadedLength;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public int getProgress() {
        if (totalLength > 0)
            return Math.round(downloadedLength * 100f / totalLength);
        return 0;
    }

    public DownloadTask setFinishListener(IDownloadFinishListener finishListener) {
        this.finishListener = finishListener;
        return this;
    }

    private OkHttpClient buildClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(20L,TimeUnit.SECONDS)
                .readTimeout(30L,TimeUnit.SECONDS)
                .writeTimeout(60L,TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .addNetworkInterceptor(chain -> intercept(chain))
                .build();
    }

    private Response intercept(Interceptor.Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());

        return originalResponse.newBuilder()
                .body(new FileResponseBody(originalResponse))
                .build();
    }

    @Override
    public void cancel() {
        super.cancel();
        // The file at filePath is removed, so a later download to the same path starts again from
        // byte 0.
        deleteTempFile();

        this.finishListener = null;
        this.progressListeners.clear();
    }

    private void deleteTempFile() {
        // Aborts any call still in flight on this client before the file is removed.
        this.client.dispatcher().cancelAll();
        File file = new File(this.filePath);
        if (file.exists() && file.isFile())
            file.delete();
    }

    /**
     * 更新进度
     */
    protected void notifyProgress(int progress) {
        for (IDownloadProgressListener listener : this.progressListeners)
            if (listener != null)
                listener.onProgressUpdate(this, progress);
    }

    /**
     * Passes on the original body's type, length and bytes unchanged while counting bytes as they
     * are read.
     */
    private class FileResponseBody extends  ResponseBody {
        Response response;

        FileResponseBody(Response response) {
            this.response = response;
        }

        @Override
        public MediaType contentType() {
            ResponseBody body = this.response.body();
            if (body != null)
                return body.contentType();
            return null;
        }

        @Override
        public long contentLength() {
            ResponseBody body = this.response.body();
            if (body != null)
                return body.contentLength();
            return 0;
        }

        @Override
        public BufferedSource source() {
            ResponseBody body = this.response.body();
            if (body != null) {
                return Okio.buffer(new ForwardingSource(body.source()) {
                    // Counts bytes of this response only; on a 206 reply, both this count and
                    // contentLength cover the requested range rather than the whole file.
                    long bytesRead = 0L;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long bytesReadOnce = super.read(sink, byteCount);
                        bytesRead += bytesReadOnce == -1 ? 0 : bytesReadOnce;// read() returns the number of bytes read, or -1 if this source is exhausted.
                        // Called on every read, including the final one that returns -1, so the
                        // last posted progress reflects the full count.
                        updateProgress(bytesRead, contentLength());
                        return bytesReadOnce;
                    }
                });
            }
            return null;
        }
    }

    /**
     * 更新进度
     *
     * @param length 当前长度
     * @param total  总长度
     */
    private void updateProgress(long length, long total) {
        // Runs on the thread reading the body; the listener call is posted to the handler, and not
        // posted at all once cancelled.
        this.downloadedLength = length;
        this.totalLength = total;
        if (!cancelled.get()) {
            handler.post(() -> dispatchProgress());
        }
    }

    private void dispatchProgress() {
        // Progress is computed when the posted runnable runs, from whatever lengths the fields
        // hold at that time.
        notifyProgress(getProgress());
    }

    /**
     * 下载url到path，已存在的临时文件从其长度处续传
     */
    private boolean downloadFile(String url, String path) {
        boolean rs = true;
        Logger.info("DownloadTask", "下载地址：" + url);
        // Counted before the early return, so every call uses up one attempt.
        retryCount++;
        if (retryCount >= 2)
            return false;

        try {
            Logger.info("DownloadTask", "文件地址：" + path);

            File localFile = new File(path);
            if (localFile.exists() && localFile.isFile()) {
                // The existing length becomes the start of the requested range; for example, a
                // 1000-byte file gives "bytes=1000-".
                downloadedLength = localFile.length();
                Logger.info("DownloadTask", "已经下载的文件大小：" + downloadedLength);
            } else {
                downloadedLength = 0;
                Logger.info("DownloadTask", "未下载过，开始下载");
                File parentFile = localFile.getParentFile();
                if (!parentFile.exists())
                    parentFile.mkdirs();
                // An empty file is created so the appending sink and the later length check both
                // have a file to work on.
                localFile.createNewFile();
            }

            Request request = new Request.Builder()
                    .url(url)
                    .header("RANGE", "bytes=" + downloadedLength + "-")
                    .build();

            Response response = client.newCall(request).execute();
            ResponseBody body = response.body();

            if (!response.isSuccessful()) {
                Logger.error("DownloadTask", "下载失败，响应码:" + response.code());
                response.close();
                rs = false;
            } else if (body != null) {
                // A 206 reply carries only the remaining range, so the bytes on disk are added back.
                totalLength = response.code() == 206 ? downloadedLength + body.contentLength() : body.contentLength();
                // Example: 1000 bytes on disk and a 206 body of 4000 bytes give a total of 5000.
                Logger.info("DownloadTask", "文件总大小:" + totalLength);
                // The full length is compared with the local size; a larger local file is
                // deleted before trying again.
                if (downloadedLength > totalLength) { // 临时文件比实际文件还大
                    Logger.info("DownloadTask", "临时文件大小比文件总大小还大，删除重新下载");
                    body.close();
                    localFile.delete();
                    // The retry goes through downloadFile again, which raises retryCount; with one
                    // call already made, it returns false without downloading.
                    rs = downloadFile(url, path);
                } else if(downloadedLength == totalLength && totalLength!=0){
                    Logger.info("DownloadTask", "临时文件大小与文件总大小相等，不重复下载");
                    body.close();
                    // Leaves both lengths equal and positive, which ObjectDownloader treats as a
                    // complete download.
                    updateProgress(downloadedLength, totalLength);
                }else {
                    // Appends the requested range to the bytes already on disk.
                    BufferedSink sink = Okio.buffer(Okio.appendingSink(localFile));
                    try {
                        // Reading here goes through the interceptor's counting source, so progress
                        // updates come from this loop.
                        sink.writeAll(body.source());
                    } finally {
                        // The sink is closed before the body, so written bytes are flushed even
                        // when the read fails.
                        sink.close();
                        body.close();
                    }
                }
            } else {
                Logger.error("DownloadTask", "未获取到文件流");
                rs = false;
            }
        } catch (Exception e) {
            // Any exception, including an aborted call after cancel, is logged and becomes a false
            // result.
            Logger.error("DownloadTask", e);
            rs = false;
        }
        return rs;
    }
}
