/*
 * Runs Google Play in-app purchases through IabHelper and reports each consumed purchase to a
 * payment server. It keeps every unreported purchase in SharedPreferences until the server
 * answers. initGooglePay must run first: it stores the activity, sets up the helper, registers a
 * purchases-updated receiver and queries inventory. runGooglePay saves the purchase data keyed by
 * purchase time, consumes the purchase, then calls callServerPayback, which builds a URL from the
 * stored pay URL and sends it from a background thread via httpRequest. onHttpCallback deletes the
 * saved order named by the server's purchaseTime, and the shared inventory listener, run at setup,
 * on broadcast and by a polling timer, retries orders still saved.
 */
package com.rentadex.sdk.Util;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.rentadex.sdk.RentaDexManager;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayUtil implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * These keys name the fields in each saved order's preferences file and also the entries of
     * the map given to HXUtil.getGooglePayUrl, so saved fields and server parameters share names.
     */
    private final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private final String ORDERID = "ORDERID";
    private final String PRODUCTID = "PRODUCTID";
    private final String PRICE = "PRICE";
    private final String UID = "UID";
    private final String PURCHASETIME = "PURCHASETIME";
    /**
     * orderDetail is the preferences file whose string set under orderList holds the purchase-time
     * keys of unconfirmed orders; each key is also the name of that order's own preferences file.
     */
    private final String orderList = "orderList";
    private final String orderDetail = "orderDetail";

    /**
     * The setup listener registers getInstance() with the broadcast receiver, so broadcasts go to
     * this shared instance even if another one was built with the public constructor.
     */
    private static GooglePayUtil instance;
    private IabHelper mHelper;
    /**
     * Callback of the latest server request; httpRequest disconnects the previous one first, so
     * only the newest request's result is handled.
     */
    protected HXUtil.HttpCallback m_httpCallback = null;
    private Activity mActivity = null;

    /**
     * Set only after IabHelper setup succeeds; runGooglePay refuses to start a purchase while it
     * is false.
     */
    private boolean m_isGoogleInit = false;
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

    IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Polling timer created by runGooglePay; null means no polling is scheduled.
     */
    Timer timer;

    public static GooglePayUtil getInstance() {
        if (instance == null) {
            instance = new GooglePayUtil();
        }
        return instance;
    }

    public GooglePayUtil() {
        // The listener reconciles saved orders with what Play still reports as owned: a saved
        // product that is no longer owned is taken as already consumed and only reported with its
        // stored data, while one still owned is consumed first and reported with fresh purchase
        // data.
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                Log.i("RentaDexSdk", "QueryInventoryFinishedListener end, result : " + result.toString());
                // After onDestroy the helper is null, so late query results are ignored.
                if (mHelper == null) return;
                if (result.isFailure()) {
                    Log.e("RentaDexSdk", "query fail result is " + result);
                    return;
                }
                Set<String> orderArray = searchOrder();
                if (orderArray != null && !orderArray.isEmpty()) {
                    // A one-element array lets the anonymous consume listener change it; only a
                    // failed consume clears it, and since consumes finish asynchronously the check
                    // below sees only callbacks that finished before it runs.
                    boolean[] is_cancelTimer = {true};
                    for (String name : orderArray) {
                        final SharedPreferences st = mActivity.getSharedPreferences(name, Activity.MODE_PRIVATE);
                        // The product ID is read here under the name orderID; files without a
                        // PRODUCTID entry, such as ones emptied by deleteOrder, are skipped.
                        String orderID = st.getString(PRODUCTID, "");
                        if (orderID.isEmpty()) continue;
                        final Purchase p = inventory.getPurchase(orderID);
                        if (p == null) {
                            if (RentaDexManager.isDebug())
                                Log.i("RentaDexSdk", "Already consume, just call server, id : " + orderID);
                            callServerPayback(st.getString(UID, ""), st.getString(PURCHASETIME, ""), st.getString(PRICE, ""), st.getString(PRODUCTID, ""), st.getString(ORDERID, ""), st.getString(INAPP_PURCHASE_DATA, ""), st.getString(INAPP_DATA_SIGNATURE, ""));
                            continue;
                        }
                        try {
                            if (RentaDexManager.isDebug())
                                Log.i("RentaDexSdk", "Have inventory to consume, id : " + orderID);
                            mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    if (RentaDexManager.isDebug())
                                        Log.i("RentaDexSdk", "GameStart consume end, result : " + result.toString());
                                    if (result.isSuccess()) {
                                        // Purchase time, JSON and signature come from the live
                                        // Purchase, while uid, price and order number come from
                                        // the saved file.
                                        callServerPayback(st.getString(UID, ""), p.getPurchaseTime() + "", st.getString(PRICE, ""), st.getString(PRODUCTID, ""), st.getString(ORDERID, ""), p.getOriginalJson(), p.getSignature());
                                    } else {
                                        is_cancelTimer[0] = false;
                                    }
                                }
                            });
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                            Log.e("RentaDexSdk", e.getMessage());
                        }
                    }
                    Log.e("RentaDexSdk", "is_cancelTimer : " + is_cancelTimer[0] +"\ntimer : " + timer);
                    // Polling is cancelled here only when a consume has already reported failure;
                    // otherwise it runs on until the stop task scheduled in runGooglePay.
                    if (!is_cancelTimer[0] && timer != null) {
                        Log.e("RentaDexSdk", "结束轮询");
                        timer.cancel();
                        timer = null;
                    }
                } else {
                    Log.e("RentaDexSdk", "QueryInventoryFinishedListener end, order is null or empty");
                }
            }
        };
    }

    /**
     * 初始化GooglePay
     *
     * @param act             activity
     * @param base64PublicKey Google公钥
     */
    public void initGooglePay(final Activity act, String base64PublicKey) {
        mActivity = act;
        // Each call replaces the helper and resets the flag, so purchases stay blocked until this
        // new setup finishes.
        mHelper = new IabHelper(act, base64PublicKey);
        m_isGoogleInit = false;
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On failure the flag stays false and no receiver is registered, so runGooglePay
                // only logs and returns.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    return;
                }
                if (mHelper == null) return;
                m_isGoogleInit = true;
                Log.e("RentaDexSdk", "init successful !!!");
                // The receiver calls receivedBroadcast when the Play Store sends its
                // purchases-updated broadcast, which re-runs the inventory query.
                mBroadcastReceiver = new IabBroadcastReceiver(GooglePayUtil.getInstance());
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                act.registerReceiver(mBroadcastReceiver, broadcastFilter);

                try {
                    Log.e("RentaDexSdk", "mGotInventoryListener !!!");
                    // This first query reports orders saved in earlier sessions that were never
                    // confirmed by the server.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void receivedBroadcast() {
        try {
            // A busy helper makes this query be skipped silently; the polling timer or the next
            // broadcast tries again.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
        }
    }

    /**
     * google支付方法
     *
     * @param : payUrl   后台服务器的接口地址
     * @param : productId  支付id
     * @param : uid
     * @param : payMoney 支付金额
     * @param : payOrder 订单号
     * @param : activity
     */
    public void googlePay(final String uid, final String productId, final String payOrder, final double payMoney, final String payUrl, final Activity activity) {
        Log.e("RentaDexSdk", "开始支付");
        // Runs on the UI thread of the activity given to initGooglePay, not on the activity
        // argument, so initGooglePay must have run before this.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                runGooglePay(uid, productId, payOrder, payMoney, payUrl, activity);
            }
        });
    }

    /**
     * 跟新支付url
     *
     * @param serverUrl
     */
    public void updatePayUrl(String serverUrl) {
        // Clearing first leaves the file holding only the latest URL.
        SharedPreferences pre = mActivity.getSharedPreferences("payUrl", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.clear();
        editor.putString("urlString", serverUrl);
        editor.commit();
    }

    /**
     * 获得支付订单的url地址
     *
     * @return
     */
    public String getPayUrl() {
        SharedPreferences pre = mActivity.getSharedPreferences("payUrl", Activity.MODE_PRIVATE);
        // Returns an empty string if no URL was ever saved; callServerPayback passes this value to
        // HXUtil.getGooglePayUrl.
        return pre.getString("urlString", "");
    }

    /**
     * 保存已购买但尚未完成服务器校验的订单
     *
     * @param dict     订单信息
     * @param purchase 订单键（购买时间）
     */
    public void saveOrder(Map<String, String> dict, String purchase) {
        // An empty key is ignored because the key is also used as a preferences file name.
        if (purchase.isEmpty()) return;
        SharedPreferences.Editor editor = mActivity.getSharedPreferences(orderDetail, Activity.MODE_PRIVATE).edit();
        // The set holds each key once, so saving the same purchase time twice lists it once and
        // overwrites its file.
        Set<String> array = mActivity.getSharedPreferences(orderDetail, Activity.MODE_PRIVATE).getStringSet(orderList, null);
        if (array == null) {
            array = new HashSet<>();
        }
        array.add(purchase);
        // orderDetail is cleared and rewritten, so it holds only the order list.
        editor.clear();
        editor.putStringSet(orderList, array);
        editor.commit();
        // Each order's fields go into a file named after its key; a purchase time of 1500000000000
        // gives a file named "1500000000000".
        editor = mActivity.getSharedPreferences(purchase, Activity.MODE_PRIVATE).edit();
        editor.clear();
        for (String key : dict.keySet()) {
            editor.putString(key, dict.get(key));
            if (RentaDexManager.isDebug())
                Log.e("RentaDexSdk", "saveOrder debug , key : " + key + "   value : " + dict.get(key));
        }
        editor.commit();
    }

    /**
     * Removes the key from the list, then empties and deletes its file; a key that is not listed,
     * or a missing list, changes nothing.
     */
    public void deleteOrder(String purchase) {
        if (purchase.isEmpty()) return;
        SharedPreferences.Editor editor = mActivity.getSharedPreferences(orderDetail, Activity.MODE_PRIVATE).edit();
        Set<String> orderSet = mActivity.getSharedPreferences(orderDetail, Activity.MODE_PRIVATE).getStringSet(orderList, null);
        if (orderSet == null) {
            return;
        }
        if (orderSet.contains(purchase)) {
            orderSet.remove(purchase);
            editor.clear();
            editor.putStringSet(orderList, orderSet);
            editor.commit();
            editor = mActivity.getSharedPreferences(purchase, Activity.MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
            // The path is the app's shared_prefs folder, where a preferences file named by the key
            // is stored as key.xml.
            File sharefile = new File("/data/data/" + mActivity.getPackageName() + "/shared_prefs", purchase + ".xml");
            if (sharefile.exists()) {
                sharefile.delete();
            }
        }
    }

    /**
     * Returns null when no order was ever saved and possibly an empty set after deletions; callers
     * check both.
     */
    public Set<String> searchOrder() {
        Set<String> orderSet = mActivity.getSharedPreferences(orderDetail, Activity.MODE_PRIVATE).getStringSet(orderList, null);
        if (orderSet == null) {
            return null;
        }
        return orderSet;
    }

    public void runGooglePay(final String uid, final String productId, final String payOrder, final double payMoney, final String payUrl, final Activity activity) {
        // A timer is created only if none is running; it is scheduled at the end of this method.
        if (timer == null) timer = new Timer();
        // Storing the URL lets later retries, including ones after a restart, report to the same
        // server.
        updatePayUrl(payUrl);
        Log.e("RentaDexSdk", "   runGoglePay  ");
        // A missing helper reports -1 to the game, while an unfinished setup only logs.
        if (mHelper == null) {
            RentaDexManager.payCallback(-1, "mhelper is null");
            return;
        }

        if (!m_isGoogleInit) {
            RentaDexManager.log("Google did not init or init fail!");
            return;
        }

        try {
            if (RentaDexManager.isDebug())
                Log.i("RentaDexSdk", "call launchPurchaseFlow start, product id is " + productId);
            // Request code 1265 identifies this flow when onActivityResult hands the result to
            // handleActivityResult; payOrder is passed as the final argument.
            mHelper.launchPurchaseFlow(mActivity, productId, 1265, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (RentaDexManager.isDebug())
                        Log.i("RentaDexSdk", "call launchPurchaseFlow end, result is " + result.isSuccess());
                    if (result.isSuccess()) {
                        // 如果扣款成功，保存订单和订单信息
                        final Map<String, String> data = new HashMap<>();
                        data.put(INAPP_PURCHASE_DATA, purchase.getOriginalJson());
                        data.put(INAPP_DATA_SIGNATURE, purchase.getSignature());
                        data.put(ORDERID, payOrder);
                        data.put(PRODUCTID, productId);
                        data.put(PRICE, payMoney + "");
                        data.put(UID, uid);
                        data.put(PURCHASETIME, purchase.getPurchaseTime() + "");
                        saveOrder(data, purchase.getPurchaseTime() + "");
                        try {
                            if (RentaDexManager.isDebug())
                                Log.i("RentaDexSdk", "call consumeAsync begin, result is " + result.isSuccess());
                            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase consumePurchase, IabResult consume_result) {
                                    if (consume_result.isSuccess()) {
                                        Log.i("RentaDexSdk", "consume success result is" + consume_result.toString());
                                        // The consumed purchase's time matches the key saved
                                        // above, which the server echoes back as purchaseTime so
                                        // onHttpCallback can delete the order.
                                        callServerPayback(uid, "" + consumePurchase.getPurchaseTime(), "" + payMoney, productId, payOrder, consumePurchase.getOriginalJson(), consumePurchase.getSignature());
                                    } else {
                                        Log.i("RentaDexSdk", "consume fail result is " + consume_result.toString() + "     purchase  : " + consumePurchase.getSignature());
                                    }
                                }
                            });
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                            Log.e("RentaDexSdk", e.getMessage());
                        }
                    } else if (result.isFailure()) {
                        Log.e("RentaDexSdk", "faile response is " + result.getResponse());
                        // Response 7 is Play Billing's "item already owned": an earlier purchase
                        // of this product was never consumed, so it is consumed now and reported
                        // with this call's uid, payMoney and payOrder.
                        if (result.getResponse() == 7)//漏单
                        {
                            try {
                                Inventory inventory = null;
                                try {
                                    // This query is synchronous; if it throws, inventory stays
                                    // null and the purchase argument is used instead, and a null
                                    // result returns without reporting.
                                    inventory = mHelper.queryInventory();
                                } catch (IabException e) {
                                    e.printStackTrace();
                                }
                                Purchase prev = inventory != null ? inventory.getPurchase(productId) : purchase;
                                if (prev == null) {
                                    Log.e("RentaDexSdk", "queryInventory().getPurchase info is nul ");
                                    return;
                                }
                                if (RentaDexManager.isDebug())
                                    Log.i("RentaDexSdk", "Consume owned product, id : " + productId);
                                mHelper.consumeAsync(prev, new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase consumePurchase, IabResult consume_result) {
                                        if (consume_result.isSuccess()) {
                                            callServerPayback(uid, "" + consumePurchase.getPurchaseTime(), "" + payMoney, productId, payOrder, consumePurchase.getOriginalJson(), consumePurchase.getSignature());
                                        } else {
                                            Log.i("RentaDexSdk", "consume fail result is " + consume_result.toString() + "     purchase  : " + consumePurchase.getSignature());
                                        }
                                    }
                                });
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                                Log.e("RentaDexSdk", e.getMessage());
                            }
                        } else
                            RentaDexManager.payCallback(-1, "faile response is " + result.getResponse());
                    }
                }
            }, payOrder);
        } catch (IabHelper.IabAsyncInProgressException e) {
            //application is busy googlePay and call function again or wait for a snapshot,it is has can not do dopurchase funcation!
            e.printStackTrace();
        }
        // Reached with a timer whenever one was created above; it schedules inventory polling with
        // a first delay of 10000 and a period of 30000, and a separate one-shot Timer at 300000
        // cancels and clears it.
        if(timer != null){
            //定义一个Timer定时轮询订单
            timer.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e("RentaDexSdk", "callServerPayback: 轮询订单 : mGotInventoryListener " +mGotInventoryListener);
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.i("RentaDexSdk", "轮询订单 : 出错");
                        e.printStackTrace();
                    }
                }
            }, 10000, 30000);
            new Timer().schedule(new Runnable() {
                @Override
                public void run() {
                    if(timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            }, 300000);
        }
    }

    /**
     * 支付后回调服务器
     *
     * @param : uid          用户ID
     * @param : purchaseTime 购买时间
     * @param : price        支付金额
     * @param : productId    支付id
     * @param : orderId      订单号
     * @param : originalJson 购买数据
     * @param : signature    购买签名
     */
    public void callServerPayback(String uid, String purchaseTime, String price, String productId, String orderId, String originalJson, String signature) {
        // An empty purchase time is skipped because that value is the key the server must echo
        // back to delete the saved order.
        if (purchaseTime.isEmpty()) {
            if (RentaDexManager.isDebug())
                Log.i("RentaDexSdk", "callServerPayback error, purchaseTime is null");
            return;
        }
        final Map<String, String> data = new HashMap<>();
        data.put(INAPP_PURCHASE_DATA, originalJson);
        data.put(INAPP_DATA_SIGNATURE, signature);
        data.put(ORDERID, orderId);
        data.put(PRODUCTID, productId);
        data.put(PRICE, price);
        data.put(UID, uid);
        data.put(PURCHASETIME, purchaseTime);
        // The URL is built and requested on a new thread, so the network call never runs on the
        // caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String payUrl = HXUtil.getGooglePayUrl(getPayUrl(), data);
                if (RentaDexManager.isDebug())
                    Log.i("RentaDexSdk", "callServerPayback: google pay :" + payUrl);
                // Type 10 is the only request type onHttpCallback handles.
                httpRequest(10, payUrl);
            }
        }).start();
    }

    public void httpRequest(final int requestType, final String url) {
        // The earlier request is not stopped, but removing its callback drops its result once it
        // arrives.
        if (m_httpCallback != null) {
            HXHttpHandler.disconnect(m_httpCallback);
        }

        m_httpCallback = new HXUtil.HttpCallback() {
            @Override
            public void httpCallback(int requestType, int resultCode, String resultStr) {
                // The field is cleared first, so a later httpRequest finds no stale callback to
                // disconnect.
                m_httpCallback = null;
                try {
                    onHttpCallback(requestType, resultCode, resultStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        HXUtil.httpGet(requestType, url, m_httpCallback);

    }

    public void onHttpCallback(final int requestType, final int resultCode, final String resultStr) {
        if (requestType == 10) {
            Log.e("RentaDexSdk", "google pay over, requestType : " + requestType + "   resultCode : " + resultCode + "   resultStr : " + resultStr);
            // Any non-zero result code leaves the order saved, so a later inventory query reports
            // it again.
            if (resultCode == 0) {
                try {
                    JSONObject datas = new JSONObject(resultStr);
                    int status = datas.getInt("ret");
                    // The order is deleted whatever ret says, so a server-rejected order is not
                    // retried; a reply without ret or purchaseTime throws JSONException and keeps
                    // the order saved.
                    String purchase = datas.getString("purchaseTime");
                    deleteOrder(purchase);
                    if (status == 0) {
                        RentaDexManager.payCallback(0, "google pay success");
                    } else {
                        RentaDexManager.payCallback(-1, "google pay failed, php verify failed");
                    }
                } catch (JSONException e) {
                    Log.e("RentaDexSdk", "google pay http request excepiton");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With the helper null, pending listeners return early and runGooglePay reports -1.
     */
    public void onDestroy() {
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        mHelper = null;
    }

    /**
     * Returns true when the helper is null or did not handle the result, and false when it did.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("RentaDexSdk", "google pay onActivityResult , requestCode : " + requestCode + "  resultCode:" + resultCode + "data : " + data);
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.e("RentaDexSdk", "onActivityResult not handled by IABUtil.");
            return true;
        } else {
            Log.e("RentaDexSdk", "onActivityResult handled by IABUtil.");
            return false;
        }
    }
}
