/*
 * Process-wide singleton linking the host app to the downloader activity: Init stores the
 * persistent path and the result callback, then starts HXDownloaderActivity, which reads the path
 * through getExternalFilesPath and reports back through downloadSuccess or downloadFailed. Before
 * Init the path is empty, and both reports only log an error.
 */
package com.zalberen.wydzg.dm.obb;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class PlatformMgr
{
	public static final String LOG_TAG = "RentaDexSDK";
	private DownloadObbCallback m_downloadCallback = null;
	private String m_persistentPath = "";
	
	private static PlatformMgr s_instance = new PlatformMgr();
	
    public static PlatformMgr getInstance()
    {
        return s_instance;
    }

    /**
     * A later Init replaces the callback and path seen by an activity that is already running.
     */
    public void Init(Activity aty, String persistentPath, DownloadObbCallback callback)
    {
    	m_downloadCallback = callback;
    	m_persistentPath = persistentPath;
    	
        Intent downloadObbIntent = new Intent(aty.getBaseContext(), HXDownloaderActivity.class);
        aty.startActivity(downloadObbIntent);
    }
    
    public void downloadSuccess()
    {
    	if (m_downloadCallback == null)
    	{
    		Log.e(LOG_TAG, "Download sunccess, but the callback is null");
    		return;
        }
    	
    	m_downloadCallback.onDownloadSuccess();
    }
    
    public void downloadFailed()
    {
    	if (m_downloadCallback == null)
    	{
    		Log.e(LOG_TAG, "Download fail, and the callback is null");
    		return;
        }
    	
    	m_downloadCallback.onDownloadfailed();
    }
    
    public String getExternalFilesPath()
    {
        return m_persistentPath;
    }

}
