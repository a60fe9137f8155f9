/*
 * Callback for a DownloadResult, posted by DownloadTask after a download ends.
 */
package com.weibo.cd.base.network.download;

public interface IDownloadFinishListener{
	public void onDownloadFinish(DownloadResult rs);
}
