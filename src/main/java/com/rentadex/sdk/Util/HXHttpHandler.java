/*
 * Runs blocking HTTP requests on a Handler's looper thread and passes each result to its callback
 * on the main thread, but only while that callback is still registered. connect adds a callback to
 * a static set shared by all handlers and disconnect removes it. Delivery also removes it, so each
 * registration yields at most one result. handleMessage takes the URL from the message bundle, the
 * callback from obj and the request type from what.
 */
package com.rentadex.sdk.Util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

public class HXHttpHandler extends Handler {

    /**
     * The lock guards the set, since registration happens on caller threads and delivery on the
     * main thread.
     */
    private static ReentrantLock s_lock = new ReentrantLock();
    private static HashSet<HXUtil.HttpCallback> s_requestSet = new HashSet<HXUtil.HttpCallback>();
    /**
     * Reset for every request, so one handler tracks only its current connection.
     */
    private HttpURLConnection conn = null;


    HXHttpHandler(Looper looper) {
        super(looper);
    }

    /**
     * 请求排队时登记回调; 之后 disconnect 的回调不会再被收到结果.
     */
    public static void connect(HXUtil.HttpCallback callback) {
        s_lock.lock();
        s_requestSet.add(callback);
        s_lock.unlock();
    }

    public static void disconnect(HXUtil.HttpCallback callback) {
        s_lock.lock();
        s_requestSet.remove(callback);
        s_lock.unlock();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Bundle bl = msg.getData();
        String url = bl.getString("url");
        HXUtil.HttpCallback callback = (HXUtil.HttpCallback) msg.obj;
        int requestType = msg.what;

        httpGet(requestType, url, callback);
    }

    /**
     * Runs synchronously on the calling thread: resultCode is 0 only for HTTP 200 with the body
     * read, and -1 for another status or an exception, which keeps any text read so far.
     */
    public void httpGet(final int requestType, String url, final HXUtil.HttpCallback callback) {
        int resultCode = 0;
        String resultStr = "";

        conn = null;
        try {
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            conn = (HttpURLConnection) realUrl.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            // POST is sent with no body, so every parameter must already be in the URL.
            conn.setRequestMethod("POST");
            // 定义BufferedReader输入流来读取URL的响应
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                resultStr = "错误码：" + responseCode;
                resultCode = -1;
                Log.e("RentaDexSdk", "request net error " + resultStr);
            } else {
                InputStreamReader reader = new InputStreamReader(conn.getInputStream());
                BufferedReader in = new BufferedReader(reader);
                String line;

                while ((line = in.readLine()) != null) {
                    // Lines are joined without separators, so line breaks in the response are
                    // lost.
                    resultStr += line;
                }
            }
        } catch (Exception e) {
            resultCode = -1;
            e.printStackTrace();
            Log.e("RentaDexSdk", "request connect fail " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
        }

        final int finalResultCode = resultCode;
        final String finalResultStr = resultStr;
        HXUtil.runMainThread( new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    s_lock.lock();
                    // The lock is released before the callback runs, so callback code never runs
                    // while holding it.
                    if (s_requestSet.contains(callback)) {
                        s_requestSet.remove(callback);
                        s_lock.unlock();
                        callback.httpCallback(requestType, finalResultCode, finalResultStr);
                    } else {
                        s_lock.unlock();
                    }
                }
            }
        });
    }
}
