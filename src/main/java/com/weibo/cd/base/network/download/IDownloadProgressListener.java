package com.weibo.cd.base.network.download;

/**
 * Receives a percentage from 0 to 100 on the task's handler.
 */
public interface IDownloadProgressListener {
	/**
	 * 回调进度
	 * @param progress 当前进度百分比
	 */
	public void onProgressUpdate(DownloadTask task, int progress);
}
