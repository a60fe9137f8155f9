/*
 * Pairs one downloadable object with its DownloadTask, a numeric state and a finish listener.
 * ObjectDownloader queues these jobs and finds them by object, because equality and hash code
 * depend only on the downloadable.
 */
package com.weibo.cd.base.network.download;

public class DownObjectJob {

	//idle, downloading, done, fail 

	public static interface IDownObjectFinishListener {
		public void onDownObjectFinished(IDownloadable downloadable, int state);
	}

	private IDownloadable downloadable;
	/**
	 * -1 until ObjectDownloader sets 0 when waiting, 1 when started, 2 when done or 3 when failed.
	 */
	private int state = -1;
	/**
	 * Null while no download runs; ObjectDownloader clears it when it cancels the job.
	 */
	private DownloadTask task;
	private IDownObjectFinishListener finishListener;

	public DownObjectJob(IDownloadable obj) {
		this.downloadable = obj;
	}

	public IDownloadable getDownloadable() {
		return downloadable;
	}

	public void setFinishListener(IDownObjectFinishListener listener) {
		this.finishListener = listener;
	}

	public IDownObjectFinishListener getFinishListener() {
		return finishListener;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public DownloadTask getTask() {
		return task;
	}

	public void setTask(DownloadTask task) {
		this.task = task;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Matches equals: jobs for equal downloadables hash alike, whatever their state or task.
		result = prime * result
				+ ((downloadable == null) ? 0 : downloadable.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		DownObjectJob other = (DownObjectJob) obj;
		if (downloadable == null) {
			if (other.downloadable != null) {
				return false;
			}
		} else if (!downloadable.equals(other.downloadable)) {
			return false;
		}

		return true;
	}

}
