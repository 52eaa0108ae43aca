/*
 * Receives the result of an OBB download: success or failure.
 */
package com.zalberen.wydzg.dm.obb;

public interface DownloadObbCallback {

	void onDownloadSuccess();
	void onDownloadfailed();
}
