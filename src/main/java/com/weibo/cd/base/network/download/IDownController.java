/*
 * Declares start, pause, cancel and register calls for a download controller, plus a query on
 * downloading without WiFi.
 */
package com.weibo.cd.base.network.download;

public interface IDownController {
	public void startDown();
	public void pauseDown();
	public void cancelDown();
	public boolean canDownWithoutWifi();
	public void register();
	public void unregister();
}
