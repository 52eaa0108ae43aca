/*
 * Static entry point of the SDK, holding configuration, callbacks and debug flags in static fields
 * shared across the package. init must run first: it starts HttpDns with one pre-resolved host,
 * records the app credentials and sets up HXUtil and GooglePayUtil. login and pay refuse to work
 * before that. Both store their callback and set HXUtil.s_acitvityType before handing off to
 * RentaDexActivity or GooglePayUtil, which report back through loginCallback and payCallback.
 * logout ends the session according to the stored account type and then fires the logout callback.
 */
package com.rentadex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.facebook.login.LoginManager;
import com.rentadex.sdk.Util.GooglePayUtil;
import com.rentadex.sdk.Util.HXUserData;
import com.rentadex.sdk.Util.HXUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

public class RentaDexManager {                                    //管理类

    /**
     * These values are compared with HXUtil.s_acitvityType, which tells RentaDexActivity whether
     * it was opened for login or for payment.
     */
    public  static int ACTIVITY_TYPE_LOGIN = 0;
    public  static int ACTIVITY_TYPE_PAY = 1;

    public static String SDK_VERSION = "1.0.1";
    protected static RentaDexManager s_instance = new RentaDexManager();

    protected static boolean s_isInit = false;
    protected static boolean s_isDebug = true;
    protected static boolean s_isSdkDebug = true;
    protected static String s_appId = "1111";
    protected static String s_appKey = "1111111";
    protected static String s_httpdnsAccount = "YOUR_HTTPDNS_ACCOUNT_ID";
    protected static String s_databaseName = "";

    /**
     * Only one callback of each kind is held at a time; each login, pay or setLogoutCallback call
     * replaces the previous one.
     */
    protected static RentaDexLoginCallback s_loginCallback = null;
    protected static RentaDexLogoutCallback s_logoutCallback = null;
    protected static RentaDexPayCallback s_payCallback = null;


    private static HttpDnsService httpdns = null;
    public static RentaDexManager getInstance() {
        return s_instance;
    }

    public static boolean isDebug(){
        return s_isDebug;
    }
    public static boolean isSdkDebug() {
        return s_isSdkDebug;
    }

    public static String getAppId() {
        return s_appId;
    }
    public static String getAppKey() {
        return s_appKey;
    }

    public static String getDBName()
    {
        return s_databaseName;
    }

    public static String getVersion() {
        return SDK_VERSION;
    }

    /**
     * 初始化SDK
     * @param activity  应用中进行初始化的activity
     * @param appId   appId
     * @param appKey  appKey
     * @param googlePayKey  用于初始化谷歌支付
     * @param databaseName  数据库名称
     * @param isDebug       是否调试,debug模式将输出日志
     */
    public static void init(Activity activity,String appId, String appKey,String googlePayKey,String databaseName, boolean isDebug){
        // A second call returns at once, so later app ids, keys, database names or debug flags are
        // ignored for the rest of the process.
        if (s_isInit){
            return;
        }
        httpdns = HttpDns.getService(activity.getApplicationContext(), s_httpdnsAccount);
        ArrayList<String> hostList = new ArrayList<String>(Arrays.asList("sdk.gameportal.example"));
        httpdns.setPreResolveHosts(hostList);
        s_isInit = true;
        // The stored values are what getAppId, getAppKey, isDebug and getDBName report from now
        // on.
        s_appId = appId;
        s_appKey = appKey;
        s_isDebug = isDebug;
        s_databaseName = databaseName;
        HXUtil.getInstance().init(activity);
        GooglePayUtil.getInstance().initGooglePay(activity,googlePayKey);
        if (s_isDebug) {
            Log.i("RentaDexSdk", "init sdk succ!");
        }
    }


    /**
     * 显示登录UI
     * @param activity      指定一个上下文
     * @param callback      登陆成功后接收回调的对象
     */
    public static void login(Activity activity, RentaDexLoginCallback callback) {
        if (!s_isInit) {
            Log.e("RentaDexSdk", "login fail: not init sdk!                         ~~~");
            return;
        }
        if(activity == null){
            Log.e("RentaDexSdk", "activity is null~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ ");
            return ;
        }
        s_loginCallback = callback;
        // RentaDexActivity reads this type in onCreate, so it must be set before the activity
        // starts for the saved-account restore to run.
        HXUtil.s_acitvityType = ACTIVITY_TYPE_LOGIN;
        Context context = activity.getBaseContext();
        if(context != null)
        {
            Intent startIntent = new Intent(context, RentaDexActivity.class);
            activity.startActivity(startIntent);
        }else{
            Log.e("RentaDexSdk", "context is null");
        }
    }

    /**
     * 注销当前已登录的帐户
     */
    public static void logout(Activity activity){
        log("Current account type:" + HXUserData.s_curAccountType);

        // Own accounts are only saved and cleared when a user id is present: saveUserData writes
        // the credentials back, and then the in-memory session fields are reset. The Google and
        // Facebook branches only end the provider session and leave the HXUserData fields as they
        // are.
        if(HXUserData.s_curAccountType.equals(HXUtil.s_account_type_rentadex)){
            if (!HXUserData.s_curUserId.equals("")) {
                HXUtil.getInstance().saveUserData(activity,HXUserData.s_curUserName, HXUserData.s_curPassword,HXUserData.s_curAccountType);
                HXUserData.s_curUserId = "";
                HXUserData.s_isLogin = false;
                HXUserData.s_curAccountType = "";
            }
        }else if(HXUserData.s_curAccountType.equals(HXUtil.s_account_type_google)){
            if (HXUserData.mGoogleApiClient != null && HXUserData.mGoogleApiClient.isConnected()) {
                HXUserData.mGoogleApiClient.disconnect();
                Log.i("RentaDexSdk", "mGoogleApiClient is Connected");
            }else{
                Log.i("RentaDexSdk", "mGoogleApiClient already disconnected");
            }
        }else if(HXUserData.s_curAccountType.equals(HXUtil.s_account_type_facebook)){
            LoginManager.getInstance().logOut();
        }

        // The logout callback runs in every case, including an empty or unrecognised account type.
        logoutCallback();
    }
    public static void setLogoutCallback(RentaDexLogoutCallback callback) {
        s_logoutCallback = callback;
    }



    /**
     * 支付
     */
    public static void pay(Activity activity,double money, String goodsName, String userOrderId, String channel, String channelExtras, RentaDexPayCallback callback) {
        Log.e("RentaDexSdk", "pay   ");
        if (!s_isInit) {
            Log.e("RentaDexSdk", "pay fail: not init sdk!");
            return;
        }
        // Checks run in this order: login, amount, goods name, order id. Only the first two show a
        // toast; the others just log and return without calling any callback.
        if (HXUserData.s_curUserId.equals("")) {
            Toast.makeText(activity,R.string.rentadex_pay_pleaseloginfirst,Toast.LENGTH_SHORT).show();
            return ;
        }
        // Amounts below one cent are rejected; for example, 0.005 stops here.
        if (money < 0.01) {
            Toast.makeText(activity,R.string.rentadex_pay_moneymustbemorethanzero,Toast.LENGTH_SHORT).show();
            Log.e("RentaDexSdk", "pay fail: money must be more than 0!");
            return;
        }
        if (goodsName.equals("")) {
            Log.e("RentaDexSdk", "pay fail: goodsName empty!");
            return;
        }
        if(userOrderId.equals("")) {
            Log.e("RentaDexSdk", "pay fail: userOrderId empty!");
            return;
        }
        s_payCallback = callback;
        //保存本次支付的商品名、订单号和价格
        double roundedMoney = BigDecimal.valueOf(money).movePointRight(2).intValue(); // 十进制移位, 0.29 不会变成 0.28 (截断, 不四舍五入)
        roundedMoney = roundedMoney/100;
        HXUtil.s_payMoney = roundedMoney;
        HXUtil.s_goodsName = goodsName;
        HXUtil.s_userOrderId = userOrderId;
        HXUtil.s_acitvityType = ACTIVITY_TYPE_PAY;
        // GooglePayUtil receives the caller's original money, while the truncated amount is kept
        // in HXUtil.s_payMoney.
        GooglePayUtil.getInstance().googlePay(channelExtras,goodsName,userOrderId,money,channel,activity);
    }
    /**
     * Called when a login finishes; if no callback is stored, the result is only logged and
     * dropped.
     */
    public static void loginCallback(int resultFlag, String curUserId, LoginCallBackData data) {
        if (s_loginCallback != null) {
            s_loginCallback.run(resultFlag, curUserId, data);
        } else {
            Log.e("RentaDexSdk", "s_loginCallback empty!");
        }
    }
    /**
     * Unlike the login and pay dispatchers, a missing logout callback is skipped silently.
     */
    public static void logoutCallback() {
        if (s_logoutCallback != null) {
            s_logoutCallback.run();
        }
    }
    /**
     * Called when a payment finishes; if no callback is stored, the result is only logged and
     * dropped.
     */
    public static void payCallback(int resultCode, String resultMsg) {
        if (s_payCallback != null) {
            s_payCallback.run(resultCode, resultMsg);
        } else {
            Log.e("RentaDexSdk", "s_payCallback empty!");
        }
    }






    public static void onDestroy() {
        GooglePayUtil.getInstance().onDestroy();
    }

    /**
     * Forwards the activity result to GooglePayUtil and returns whatever it reports.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return GooglePayUtil.getInstance().onActivityResult(requestCode,
                resultCode, data);
    }

    static  public void log(String msg)
    {
        // Either flag enables output, and s_isSdkDebug starts true, so messages print unless that
        // field is changed.
        if(RentaDexManager.isSdkDebug()|| RentaDexManager.isDebug())
        {
            Log.i("RentaDexSdk", msg);
        }
    }

}
