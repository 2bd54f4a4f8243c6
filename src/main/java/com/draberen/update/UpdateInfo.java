package com.draberen.update;

/**
 * The update info the update server returns as JSON: the newest version code, whether it must be
 * installed, and where its package is with the package's MD5, e.g.
 * {"versionCode":2120420,"forceUpdate":false,"url":"http://host/app/mover.apk","md5":"9E10..."}.
 */
public class UpdateInfo
{
    private long    versionCode;

    private boolean forceUpdate;

    private String  url;

    private String  md5;

    public long getVersionCode()
    {
        return versionCode;
    }

    public void setVersionCode(long versionCode)
    {
        this.versionCode = versionCode;
    }

    public boolean isForceUpdate()
    {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate)
    {
        this.forceUpdate = forceUpdate;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getMd5()
    {
        return md5;
    }

    public void setMd5(String md5)
    {
        this.md5 = md5;
    }
}
