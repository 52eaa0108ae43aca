/*
 * Keeps the payment SDK's state in static fields and passes work between callers, GooglePayUtil
 * and a background HTTP thread. payInit must run first: it sets up HttpDns with one pre-resolved
 * host, marks the SDK initialised and initialises GooglePayUtil. pay checks its input, keeps the
 * callback, stores the truncated amount, name and order id, and hands the purchase to
 * GooglePayUtil. payCallback forwards a code and message to that stored callback. httpGet queues
 * requests onto a lazily started HandlerThread, and runMainThread posts work to s_mainHandler.
 */
package com.zalberen.wydzg.dm.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.zalberen.wydzg.dm.R;
import com.zalberen.wydzg.dm.pay.GooglePayUtil;
import com.zalberen.wydzg.dm.pay.HttpHandler;
import com.zalberen.wydzg.dm.pay.PayCallback;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class Util {

    /**
     * Single shared instance, created on the first getInstance call; it owns the HTTP thread and
     * its handler.
     */
    private static Util s_instance = null;

    public static Util getInstance() {
        if (s_instance == null) {
            s_instance = new Util();
        }
        return s_instance;
    }


    /**
     * Created when the class loads, so it posts to the looper of the loading thread; runMainThread
     * reaches the main thread only if that thread loads Util.
     */
    private static final Handler s_mainHandler = new Handler();

    // HttpDns
    private static HttpDnsService httpdns = null;

    //  HttpDns 账号
    protected static String s_httpdnsAccount = "YOUR_HTTPDNS_ACCOUNT_ID"; //  您在控制台申请的账号

    // 网络请求类型
    public static int REQUEST_TYPE_GOOGLE_PAY = 1;

    // Sdk是否初始化
    public static boolean m_isInit = false;


    // 程序某金额
    public static double s_payMoney = 0.00;
    // 程序某商品名
    public static String s_goodsName = "";
    // 游戏某订单id
    public static String s_userOrderId = "";

    // 支付回调
    private static PayCallback m_payCallback;

    public HttpHandler m_httpHandler = null;
    public HandlerThread m_httpHandlerThread = null;


    public static void payInit(final Activity activity,  String ms_publicKey) {
        //已经初始化过直接退出
        if (m_isInit) {
            // A later call does nothing, so a different public key passed then is ignored.
            return;
        }

        // httpdns
        httpdns = HttpDns.getService(activity.getApplicationContext(), s_httpdnsAccount);
        ArrayList<String> preResolveHosts = new ArrayList<>(Arrays.asList("sdk.paygate.example"));
        httpdns.setPreResolveHosts(preResolveHosts);


        m_isInit = true;


        // 初始化支付工具类
        GooglePayUtil.getInstance().initGooglePay(activity,ms_publicKey);

        e("init sdk succ!");

    }


    public static void pay(final Activity activity, double payMoney, String goodsName, String userOrderId,String ms_publicKey, PayCallback payCallback) {
        //没有初始化过直接退出
        if (!m_isInit) {
            Log.e("PaySdk", "pay fail: not init sdk!");
            return;
        }


        // Rejects zero, negatives and amounts below one cent such as 0.005; only this check shows
        // a toast, the others just log.
        if (payMoney < 0.01) {
            Toast.makeText(activity, R.string.rentadex_pay_moneymustbemorethanzero, Toast.LENGTH_SHORT).show();
            Log.e("PaySdk", "pay fail: money must be more than 0!");
            return;
        }

        if (goodsName.equals("")) {
            Log.e("PaySdk", "pay fail: goodsName empty!");
            return;
        }

        if (userOrderId.equals("")) {
            Log.e("PaySdk", "pay fail: userOrderId empty!");
            return;
        }

        e("s_payMoney : " + s_payMoney + "s_goodsName : " + s_goodsName);

        // Replaces any callback from an earlier pay call, so payCallback always reports to the
        // latest one.
        m_payCallback = payCallback;


        // 金额截断到两位小数
        // Shifted in decimal, so 0.29 gives 29 and not the 28.999999999999996 of 0.29 * 100.
        BigDecimal d1 = BigDecimal.valueOf(payMoney).movePointRight(2);
        // Truncates rather than rounds, for example 9.999 becomes 999 and then 9.99.
        int i = d1.intValue();
        // Example: 12.345 shifts to 1234.5, intValue gives 1234, and dividing gives 12.34.
        double dd = i / 100d;
        s_payMoney = dd;
        s_goodsName = goodsName;
        s_userOrderId = userOrderId;

        GooglePayUtil.getInstance().googlePay(goodsName, userOrderId, payMoney,ms_publicKey);

    }


    /**
     * Until pay has stored a callback, results are only logged and dropped.
     */
    public static void payCallback(int code, String msg) {
        if (m_payCallback != null) {
            m_payCallback.run(code, msg);
        } else {
            Log.e("PaySdk", "s_payCallback empty!");
        }
    }

    public static void e(String msg)
    {
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();

        // 调用者所在的栈帧
        StackTraceElement e = stacktrace[3];

        // Appends the frame at index 3 of the current stack, so the log shows where e was called
        // from.
        Log.e("DemoSDK", "_____      \n" + msg + "\n_____      " + e);
    }


    /**
     * Builds baseUrl?key=value pairs joined by &, in the map's key order; only values are UTF-8
     * encoded, so {q: "a b"} gives base?q=a+b. An empty map yields baseUrl with a bare ?, and on
     * an encoding error the pairs built so far are returned.
     */
    public static String getGooglePayUrl(String baseUrl, Map<String, String> param) {
        StringBuilder sb = new StringBuilder();
        try {
            String key = "";
            String val = "";
            for (Iterator<String> it = param.keySet().iterator(); it.hasNext(); ) {
                key = it.next();
                val = param.get(key);
                if (sb.toString().equals("")) {
                    sb.append(key + "=" + URLEncoder.encode(val, "UTF-8"));
                } else {
                    sb.append("&" + key + "=" + URLEncoder.encode(val, "UTF-8"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return baseUrl + "?" + sb;
    }

    public interface HttpCallback {
        void httpCallback(int requestType, int apiCode, String userData);
    }

    /**
     * Packs the request into a Message, with the type in what, the URL under the key url and the
     * callback in obj, for HttpHandler to read on the http thread.
     */
    public static void httpGet(int requestType, String url, HttpCallback callback) {
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        data.putString("url", url);
        msg.setData(data);
        msg.what = requestType;
        msg.obj = callback;
        Util.getInstance().getHttpHandler().sendMessage(msg);
    }


    /**
     * Starts the http thread and builds the handler on first use; getLooper waits until the
     * started thread's looper exists.
     */
    public HttpHandler getHttpHandler() {
        if (m_httpHandler == null) {
            if(m_httpHandlerThread == null) {
                m_httpHandlerThread = new HandlerThread("http");
                m_httpHandlerThread.start();
            }
            m_httpHandler = new HttpHandler(m_httpHandlerThread.getLooper());
        }
        return m_httpHandler;
    }


    public static void runMainThread(Runnable runnable) {
        s_mainHandler.post(runnable);
    }

}
