/*
 * Carries a finished download's status, which DownloadTask sets to 0 on success and -1 otherwise,
 * together with the task, so listeners can trace the result back.
 */
package com.weibo.cd.base.network.download;

public class DownloadResult {
	private int status;
	private Object data;
	private DownloadTask task; 

	public DownloadResult() {
	}

	public DownloadResult(int status, DownloadTask task, Object data) {
		this.status = status;
		this.task = task;
		this.data = data;
	}

	public DownloadTask getTask() {
		return task;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
