/*
 * Runs blocking HTTP POST requests on the thread of the given Looper and hands each result to its
 * callback on the main thread. A message carries the request type in what, the URL in its bundle
 * and the callback in obj. Callbacks are tracked in a static set guarded by a lock, and disconnect
 * removes one so its result is dropped when the request finishes.
 */
package com.zalberen.wydzg.dm.pay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zalberen.wydzg.dm.app.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

public class HttpHandler extends Handler {
	private static ReentrantLock s_lock = new ReentrantLock();
	/**
	 * Callbacks whose requests are still pending; a callback is invoked only while it is still in
	 * this set.
	 */
	private static HashSet<Util.HttpCallback> s_requestSet = new HashSet<Util.HttpCallback>();

	private HttpURLConnection conn = null;

    public HttpHandler(Looper looper) {
        super(looper);
    }

    public static void disconnect(Util.HttpCallback callback) {
    	s_lock.lock();
    	s_requestSet.remove(callback);
    	s_lock.unlock();
    }
    
	/**
	 * Reads the request type, URL and callback from the message and runs the request on this
	 * handler's looper thread.
	 */
	public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Bundle bundle = msg.getData();
        final int what = msg.what;
        final String url = bundle.getString("url");
		final Util.HttpCallback callback = (Util.HttpCallback)msg.obj;
		httpPost(what, url, callback);
    }

	/**
	 * 异步联网
	 * @param requestType 请求类型
	 * @param url 请求的链接
	 * @param callback 回调函数
	 */
	public void httpPost(final int requestType, String url, final Util.HttpCallback callback) {
		String resultString = "";
		// 0 means success, and the reply body is returned only in that case; every failure sets
		// -1.
		int resultCode = 0;
		
		s_lock.lock();
		// Registered before connecting, so a disconnect during the request stops the reply from
		// being delivered.
		s_requestSet.add(callback);
		s_lock.unlock();
		
		conn = null;

		try {
			URL url1 = new URL(url);
			conn = (HttpURLConnection)url1.openConnection();
			// Gives up if no connection is made within 5000 ms; no read timeout is set.
			conn.setConnectTimeout(5000);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("POST");

			InputStreamReader in = null;
			
	    	in = new InputStreamReader(this.conn.getInputStream());

			
			int responseCode = conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(in);
				String tempString = null;
				try {
					while ((tempString = reader.readLine()) != null) {
						// Lines are joined without separators, so a reply spanning two lines "a"
						// and "b" becomes "ab".
						resultString += tempString;
					}
				} catch (Exception e) {
					// a failed read keeps the result code unchanged
					e.printStackTrace();
					Log.e("NetRequest", "request connect fail "+e.getMessage());
				}
			}
			else {
				resultCode = -1;
				// Gives -1 with the response code as the message, e.g. code 500 yields "错误码：500".
				resultString = "错误码：" + responseCode;
				Log.e("NetRequest", "request net error "+"错误码："+responseCode);
			}
		} catch (Exception e) {
			resultCode = -1;
			e.printStackTrace();
			Log.e("NetRequest", "request connect fail "+e.getMessage());
		}
		finally {
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}

		final int finalResultCode = resultCode;
		final String finalResultStr = resultString;

		Util.runMainThread(new Runnable() {
			public void run() {
				// The set is checked and the callback removed under the lock, so each callback
				// runs at most once; the lock is released before calling it.
				if (callback != null) {
					s_lock.lock();
					if (s_requestSet.contains(callback)) {
						s_requestSet.remove(callback);
						s_lock.unlock();
						callback.httpCallback(requestType, finalResultCode, finalResultStr);
					}
					else {
						s_lock.unlock();
					}
				}
			}
		});
	}
}
