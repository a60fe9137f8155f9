/*
 * Describes a downloadable object; ObjectDownloader reads its URL and temp path, checks haveCache,
 * and calls saveTmp2Cache after success.
 */
package com.weibo.cd.base.network.download;

import java.io.Serializable;

public interface IDownloadable extends Serializable{
    public String getDownloadUrl();
    public String getTmpPath();
    public boolean haveCache();
    public boolean saveTmp2Cache();
}
