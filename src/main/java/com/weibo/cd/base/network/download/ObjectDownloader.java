/*
 * Queues downloadable objects and runs at most maxConcurrent DownloadTasks at a time, by default
 * one and only on WiFi. enqueue reports cached objects at once; otherwise it adds or reuses a job
 * and dispatches it. Dispatch skips cached or running objects, then starts, parks (state 0) or
 * cancels the job based on network, free space and the active count. When a task finishes, its job
 * leaves the queue and is marked done or failed, the next parked job is dispatched, and then the
 * job's own listener hears the final state. The Application is kept in a static field shared by
 * all instances.
 */
package com.weibo.cd.base.network.download;

import android.app.Application;

import com.weibo.cd.base.util.FileUtil;
import com.weibo.cd.base.util.NetworkUtil;

import java.util.concurrent.CopyOnWriteArrayList;

public class ObjectDownloader {
	private static Application application;
    /**
     * Holds waiting and running jobs; jobs leave it when their task finishes or through cancel.
     */
    private CopyOnWriteArrayList<DownObjectJob> jobs = new CopyOnWriteArrayList<>();

    private boolean wifiOnly = true;
    /**
     * One listener shared by every task this downloader starts.
     */
    private IDownloadFinishListener finishListener = result -> onTaskFinished(result);
    private int maxConcurrent = 1;

    public ObjectDownloader(Application application) {
        ObjectDownloader.application = application;
    }

    public ObjectDownloader(Application application, int maxConcurrent) {
        ObjectDownloader.application = application;
        this.maxConcurrent = maxConcurrent;
    }

    private void onTaskFinished(DownloadResult res) {
        if (res == null)
            return;

        DownloadTask task = res.getTask();
        DownObjectJob job = findJobByTask(task);
        if (job == null)
            return;

        IDownloadable obj = job.getDownloadable();
        jobs.remove(job);

        // Completion needs a 0 status and equal, positive lengths; for example, status 0 with a
        // total of 0 counts as failed.
        if (res.getStatus() == 0 && task.getDownloadedLength() == task.getTotalLength() && task.getTotalLength() > 0) {
            obj.saveTmp2Cache();
            // onJobDone schedules the next job before this job's listener runs below.
            onJobDone(job);
        } else {
            onJobFailed(job);
        }

        DownObjectJob.IDownObjectFinishListener listener = job.getFinishListener();
        if (listener != null)
            listener.onDownObjectFinished(obj, job.getState());
    }

    /**
     * 根据缓存和下载状态调度job：已有缓存则直接完成，未在下载则按网络和空闲线程数量调度
     *
     * @param job
     */
    private void dispatchJob(DownObjectJob job) {

        IDownloadable obj = job.getDownloadable();
        if (!needsDownload(obj)) {
            onJobDone(job);
            return;
        }

        // Reached only with a non-null obj, since needsDownload returned true.
        if (isDownloading(obj))
            return;

        scheduleJob(job);
    }

    private void scheduleJob(DownObjectJob job) {
        // Without WiFi the job only goes ahead when wifiOnly is false and some network is up;
        // otherwise it is stopped and left waiting.
        if (!NetworkUtil.isWifi(application) && (wifiOnly || !NetworkUtil.isNetworkAvailable(application))) {
            cancelJob(job);
            return;
        }

        // Requires 1048576 bytes (1 MiB) of free space before starting; otherwise the job waits.
        if (FileUtil.hasEnoughSpace(1048576L)) {
            if (countActive() < maxConcurrent) {
                startJob(job);
            } else {
                pauseJob(job);
            }
        } else {
            pauseJob(job);
        }
    }

    private void startJob(DownObjectJob job) {
        IDownloadable obj = job.getDownloadable();
        job.setState(1);

        // A job that already has a task keeps it; a new task gets no lifecycle owner or thread
        // pool.
        if (job.getTask() == null) {
            DownloadTask task = new DownloadTask(obj.getDownloadUrl(), obj.getTmpPath());
            task.setFinishListener(this.finishListener);
            task.execute2();
            job.setTask(task);
        }

    }

    private void pauseJob(DownObjectJob job) {
        job.setState(0);
    }

    private void cancelJob(DownObjectJob job) {
        DownloadTask task = job.getTask();
        if (task != null) {
            // Cancelling the task also deletes its partial file, so a restarted job downloads from
            // the beginning.
            task.cancel();
            job.setTask(null);
        }
        pauseJob(job);
    }

    protected void onJobDone(DownObjectJob job) {
        job.setState(2);
        scheduleNext();
    }

    protected void onJobFailed(DownObjectJob job) {
        job.setState(3);
        scheduleNext();
    }

    public boolean needsDownload(IDownloadable obj) {
        return obj != null && !obj.haveCache();
    }

    public DownObjectJob enqueue(IDownloadable obj, DownObjectJob.IDownObjectFinishListener finishListener) {
        if (!needsDownload(obj)) {
            DownObjectJob job = new DownObjectJob(obj);
            job.setFinishListener(finishListener);
            // A cached object gets a job that is never queued, and its listener hears state 2
            // before enqueue returns.
            finishListener.onDownObjectFinished(obj, 2);
            return job;
        }

        // Example with maxConcurrent 1: while A runs, enqueuing B cancels A's task and leaves A
        // waiting with state 0. B then starts, and when B finishes, A is dispatched again with a
        // new task.
        if (countActive() >= maxConcurrent)
            cancelJob(findIdleJob());

        DownObjectJob job = obtainJob(obj, false);
        job.setFinishListener(finishListener);
        return job;
    }


    private DownObjectJob obtainJob(IDownloadable obj, boolean first) {
        DownObjectJob job = new DownObjectJob(obj);
        // Jobs compare by downloadable, so an object already queued reuses its existing job and
        // task.
        int index = jobs.indexOf(job);
        if (index == -1) {
            // A true flag puts the job at the head, so findPendingJob reaches it first.
            if (first)
                jobs.add(0, job);
            else
                jobs.add(job);
        } else {
            job = jobs.get(index);
        }
        dispatchJob(job);
        return job;
    }

    // 将该job取消掉
    public boolean cancel(IDownloadable obj) {
        DownObjectJob job = findJob(obj);
        if (job != null) {
            cancelJob(job);
            // Removing the job frees its slot before the next waiting job is dispatched.
            jobs.remove(job);
            scheduleNext();
            return true;
        }
        return false;
    }
    /**
     * 启动除obj以外的下一个等待中的job
     *
     * @param obj
     */
    private void startNext(IDownloadable obj) {
        // Nothing is dispatched while every permitted slot holds a live task.
        if (countActive() >= maxConcurrent)
            return;

        DownObjectJob job = findPendingJob(obj);
        if (job != null)
            dispatchJob(job);
    }

    private void scheduleNext() {
        startNext(null);
    }

    private DownObjectJob findIdleJob() {
        for (int i = 0; i < jobs.size(); i++) {
            DownObjectJob job = jobs.get(i);
            DownloadTask task = job.getTask();
            // Returns the first job in queue order whose task has not been cancelled.
            if (task != null && !task.isCancelled())
                return job;
        }
        return null;
    }

    private DownObjectJob findPendingJob(IDownloadable obj) {
        DownObjectJob job = null;
        for (int i = 0; i < jobs.size(); i++) {
            job = jobs.get(i);
            // Only waiting jobs (state 0) are candidates; states -1, 1, 2 and 3 are skipped.
            if (job.getState() != 0)
                continue;

            IDownloadable jobObj = job.getDownloadable();
            if (!needsDownload(jobObj)) {
                // Objects cached in the meantime leave the queue; i steps back because the next
                // job shifts into this index.
                jobs.remove(i);
                i--;
                continue;
            }

            // startNext passes the object to exclude; scheduleNext passes null, so no job is
            // excluded.
            if (obj != null && obj.equals(jobObj))
                continue;

            return job;
        }
        return null;
    }

    public boolean isDownloading(IDownloadable obj) {
        for (DownObjectJob job : jobs) {
            if (obj.equals(job.getDownloadable())) {
                DownloadTask task = job.getTask();
                // Only the first job for the object is checked; a job whose task is missing or
                // cancelled counts as not downloading.
                return task != null && !task.isCancelled();
            }
        }
        return false;
    }

    private DownObjectJob findJobByTask(DownloadTask task) {
        if (task == null)
            return null;

        for (DownObjectJob job : jobs) {
            // Links a finished result back to its job through the task that startJob stored.
            if (task.equals(job.getTask()))
                return job;
        }
        return null;
    }

    public DownObjectJob findJob(IDownloadable obj) {
        if (obj == null)
            return null;

        for (DownObjectJob job : jobs) {
            if (obj.equals(job.getDownloadable()))
                return job;
        }
        return null;
    }

    private int countActive() {
        int activeCount = 0;
        for (DownObjectJob job : jobs) {
            DownloadTask task = job.getTask();
            // Counts every task not cancelled, whether still running or finished but its job not
            // yet removed.
            if (task != null && !task.isCancelled())
                activeCount++;
        }
        return activeCount;
    }

    public void setWifiOnly(boolean wifiOnly) {
        // Takes effect at the next scheduling; tasks already running are not stopped.
        this.wifiOnly = wifiOnly;
    }

}
