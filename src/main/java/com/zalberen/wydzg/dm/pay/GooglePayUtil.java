/*
 * Runs Google Play in-app purchases for a single shared instance and keeps each purchase on disk
 * until a server confirms it. A successful purchase is saved under its purchase time, then
 * consumed, then reported to the stored pay URL from a background thread. The server's JSON reply
 * ends the flow by reporting success or failure through Util.payCallback and deleting the saved
 * order. Saved orders that never got a reply are retried by the inventory listener after setup and
 * after every purchases-updated broadcast. initGooglePay must run first, because every other
 * method uses the activity it stores.
 */
package com.zalberen.wydzg.dm.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.zalberen.wydzg.dm.app.Util;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayUtil implements IabBroadcastReceiver.IabBroadcastListener {
    
    /**
     * These six keys name the fields of a saved order and also the parameters passed to
     * Util.getGooglePayUrl, so a stored order can be replayed to the server unchanged.
     */
    private final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private final String ORDERID = "ORDERID";
    private final String PRODUCTID = "PRODUCTID";
    private final String PRICE = "PRICE";
    private final String PURCHASETIME = "PURCHASETIME";

	private final String orderList = "orderList";
	private final String orderDetail = "orderDetail";

	/**
	 * Holds the callback of the single outstanding server request; httpRequest replaces it, and it
	 * is cleared when a reply arrives.
	 */
	protected Util.HttpCallback m_httpCallback = null;

	private Activity mActivity = null;
	/**
	 * Created on first getInstance call; the broadcast listener registered in setup is always this
	 * instance.
	 */
	private static GooglePayUtil instance = null;
	private IabHelper mHelper;
    IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Becomes true only after IabHelper setup succeeds; runGooglePay only logs and returns while
     * it is false.
     */
    private boolean m_isGoogleInit = false;

    public GooglePayUtil(){
	}

	public static GooglePayUtil getInstance() {
        if (instance == null) {
            instance = new GooglePayUtil();
        }
        return instance;
    }
	
	//初始化google支付
	public void initGooglePay(final Activity activity, String base64EncodedPublicKey){
		mActivity = activity;
		mHelper = new IabHelper(activity, base64EncodedPublicKey);
        // Reset before setup, so a repeated init blocks purchases until the new helper reports
        // success.
        m_isGoogleInit = false;
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result){
				if (!result.isSuccess()) {
				    return;
				}
				
				if (mHelper == null) {
				    return;
				}

                m_isGoogleInit = true;
                Util.e("init successful !!!");
				
				// Important: Dynamically register for broadcast messages about updated purchases.
                mBroadcastReceiver = new IabBroadcastReceiver(getInstance());
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                activity.registerReceiver(mBroadcastReceiver, broadcastFilter);
                try{
				    // This first query is what replays orders saved in an earlier session that
				    // never got a server reply.
				    mHelper.queryInventoryAsync(mGotInventoryListener);    
                }
                catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
			}
		});
	}

	//google支付
	public void googlePay(final String productId, final String payOrder, final double payMoney, final String payUrl) {
		// The purchase flow is started from the UI thread whatever thread the caller is on.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Util.e("runGooglePay");
				runGooglePay(productId, payOrder, payMoney, payUrl);
			}
		});
	}
	    
    public void updatePayUrl(String payUrl){
    	SharedPreferences settings = mActivity.getSharedPreferences("payUrl",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Clearing first leaves "urlString" as the only entry in the "payUrl" preferences file;
		// getPayUrl returns "" when nothing was saved.
		editor.clear();
		editor.putString("urlString",payUrl);
		editor.commit();
    }

    public String getPayUrl(){
		SharedPreferences settings = mActivity.getSharedPreferences("payUrl", Activity.MODE_PRIVATE);
        return settings.getString("urlString", "");
    }
	
	/**
	 * Stores an order in two levels: the purchase time is added to the "orderList" set in the
	 * "orderDetail" file, and the fields go into a preferences file named by that purchase time.
	 * An empty purchase time stores nothing.
	 */
	public void saveOrder(Map<String,String> data,String purchaseTime){
		if(purchaseTime.isEmpty()) {
			return;
        }

		SharedPreferences settings_list = mActivity.getSharedPreferences("orderDetail",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor_list = settings_list.edit();
		Set<String> set = mActivity.getSharedPreferences("orderDetail",Activity.MODE_PRIVATE).getStringSet("orderList", null);
        if(set == null)
       	{
           	set = new HashSet<String>();
        }	        
        // Saving the same purchase time twice leaves one set entry and overwrites that order's
        // file.
        set.add(purchaseTime);
        // The clear wipes every other key in the "orderDetail" file, so "orderList" must stay its
        // only content.
        editor_list.clear();
        editor_list.putStringSet("orderList", set);
        editor_list.commit();

		SharedPreferences settings_child = mActivity.getSharedPreferences(purchaseTime,Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor_child = settings_child.edit();
		editor_child.clear();
		for (String key : data.keySet()) {
			editor_child.putString(key,data.get(key));
			Util.e("saveOrder debug , key : " + key + "   value : " + data.get(key));
		}
		editor_child.commit();    
	}
	
	/**
	 * Reverses saveOrder: drops the time from "orderList", clears the order's preferences and
	 * removes its XML file. A time that is empty or not in the list changes nothing.
	 */
	public void deleteOrder(String purchaseTime){
		if(purchaseTime.isEmpty()) {
			return;
        }
		
		SharedPreferences settings_list = mActivity.getSharedPreferences("orderDetail",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor_list = settings_list.edit();
		Set<String> set = mActivity.getSharedPreferences("orderDetail",Activity.MODE_PRIVATE).getStringSet("orderList", null);
        if(set == null || !set.contains(purchaseTime)){
            return;
        }
        
        set.remove(purchaseTime);
        editor_list.clear();
        editor_list.putStringSet("orderList", set);
        editor_list.commit();

		SharedPreferences settings = mActivity.getSharedPreferences(purchaseTime,Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
		// After clearing, the emptied preferences file is also deleted from the app's shared_prefs
		// directory so finished orders leave no files behind.
		String sharedPrefsDir = "/data/data/" + mActivity.getPackageName() + "/shared_prefs";
		File prefsFile = new File(sharedPrefsDir, purchaseTime + ".xml");
		if(prefsFile.exists()){
			prefsFile.delete();
		}
	}

	/**
	 * Returns null when no order was ever saved; callers must check both null and empty.
	 */
	public Set<String> searchOrder(){
		Set<String> set = mActivity.getSharedPreferences("orderDetail",Activity.MODE_PRIVATE).getStringSet("orderList", null);
		if(set == null){
			return null;
		}
		return set;
	}

	public void runGooglePay(final String productId, final String payOrder, final double payMoney, final String payUrl) {
		// The URL is stored before any check, and callServerPayback reads it back from preferences
		// rather than from this argument.
		updatePayUrl(payUrl);

		// Only this early exit reports failure to the caller; the uninitialised case below returns
		// without a pay callback.
		if (mHelper == null) {
			Util.payCallback(-1, "mhelper is null");
			return;
		}

        if(!m_isGoogleInit){
            Util.e("Google did not init or init fail!");
            return;
        }

		try {
            Util.e("call launchPurchaseFlow start, product id is " + productId);
			// 1265 is the request code for the purchase activity; handleActivityResult in
			// onActivityResult gets the result back to this listener.
			mHelper.launchPurchaseFlow(mActivity, productId, 1265,
					new IabHelper.OnIabPurchaseFinishedListener() {
						public void onIabPurchaseFinished(IabResult result,Purchase purchase){
                            Util.e("call launchPurchaseFlow end, result is " + result.isSuccess());
							// Saving before consuming means that if the app stops between consume
							// and the server call, the stored order still lets the inventory
							// listener report it later.
							if (result.isSuccess()) {
								Map<String,String> map = new HashMap<String, String>();								
								map.put(INAPP_PURCHASE_DATA,purchase.getOriginalJson());
								map.put(INAPP_DATA_SIGNATURE,purchase.getSignature());
								map.put(ORDERID,payOrder);
								map.put(PRODUCTID,productId);
								//原始价格
								map.put(PRICE,""+payMoney);
								// The purchase time, in text form, is both a stored field and the
								// name of the order's preferences file, e.g. time 123 gives file
								// "123".
								map.put(PURCHASETIME,""+purchase.getPurchaseTime());

								saveOrder(map, "" + purchase.getPurchaseTime());

                                try {
                                    Util.e("call consumeAsync begin, result is " + result.isSuccess());
                                    mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener(){
                                        public void onConsumeFinished(Purchase purchase, IabResult result){
                                            if(result.isSuccess()){ 
                                                Util.e("consume success result is" + result.toString());
								                // The server is told only after consumption
								                // succeeds; a failed consume leaves the saved order
								                // and the purchase for the next inventory query.
								                callServerPayback("" +purchase.getPurchaseTime(), ""+payMoney, productId, payOrder, purchase.getOriginalJson(), purchase.getSignature());
                                            }else{
                                                Util.e("consume fail result is " + result.toString());
                                            }
                                        }
                                    });
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    e.printStackTrace();
                                    Util.e(e.getMessage());
                                }
							} else if (result.isFailure()) {
                                Util.e("faile response is " + result.getResponse());
								// For response 7 the code looks up an existing purchase of the
								// same product, consumes it and reports it with this call's order
								// and price. This path saves no order first, and returns with no
								// pay callback if no purchase is found.
								if(result.getResponse() == 7){
                                    try {
									    purchase = mHelper.queryInventory().getPurchase(productId);
                                    } catch (IabException e) {
                                        e.printStackTrace();
                                    }
                                    if(purchase == null){
                                        Util.e("queryInventory().getPurchase info is nul ");
                                        return;
                                    }
                                    
                                    try {
                                        Util.e("Consume owned product, id : " + productId);
										mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener(){
											public void onConsumeFinished(Purchase purchase, IabResult result){
												if(result.isSuccess()){ 
													callServerPayback("" +purchase.getPurchaseTime(), ""+payMoney, productId, payOrder, purchase.getOriginalJson(), purchase.getSignature());
												}else{
                                                    Util.e("consume fail result is " + result.toString());	
												}
											}
										});
									} catch (IabHelper.IabAsyncInProgressException e) {
										e.printStackTrace();
                                        Util.e(e.getMessage());
									}
								}else{
									// Any other failure is reported to the caller as -1 with the
									// billing response code in the message.
									Util.payCallback(-1, "faile response is " + result.getResponse());
								}
							}
						}
					}, "");
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}		

	}

	public void callServerPayback(final String purchaseTime,final String price,final String productId,final String order,final String purchaseData,final String signatureData){
		// The purchase time is the key deleteOrder needs once the server answers, so a request
		// without one is never sent.
		if(purchaseTime.isEmpty()){
			Util.e("callServerPayback error, purchaseTime is null");
			return;
		}
		new Thread(new Runnable(){
		    public void run(){
			    Map<String,String> map = new HashMap<String,String>();
			    map.put(INAPP_PURCHASE_DATA,purchaseData);
			    map.put(INAPP_DATA_SIGNATURE,signatureData);
			    map.put(ORDERID,order);
			    map.put(PRODUCTID,productId);
			    map.put(PRICE,price);
			    map.put(PURCHASETIME,purchaseTime);
			    // Builds the request URL from the stored pay URL plus the six order fields.
			    String url = Util.getGooglePayUrl(getPayUrl(), map);
                Util.e("callServerPayback: google pay :" + url);
			    httpRequest(Util.REQUEST_TYPE_GOOGLE_PAY, url);
		   }
		}).start();		
	}
	
	/***发送一个HTTP请求
	 * @param requestType 请求类型
	 * @param url 请求链接
	 */
    public void httpRequest(int requestType, String url) {
        final int _requestType = requestType;
    	// Dropping the previous callback from HttpHandler's set means a late reply to an older
    	// request is ignored; only the newest request reaches onHttpCallback.
    	if (m_httpCallback != null) {
    		HttpHandler.disconnect(m_httpCallback);	
    	}
    	
		m_httpCallback = new Util.HttpCallback() {
			public void httpCallback(int requestType, int resultCode, String resultStr) {
				// Cleared before handling so a new request started from the reply doesn't
				// disconnect itself.
				m_httpCallback = null;
				
				try {
					onHttpCallback(requestType, resultCode, resultStr);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		Util.httpGet(_requestType, url, m_httpCallback);
    }

    /**
     * Handles only Google pay replies with result code 0; on a network failure nothing changes,
     * and the saved order is resent at the next inventory query.
     */
    public void onHttpCallback(int requestType, int resultCode, String resultStr) {
   		if (requestType == Util.REQUEST_TYPE_GOOGLE_PAY) {
            Util.e("google pay over, requestType : " + requestType + "   resultCode : " + resultCode + "   resultStr : " + resultStr);
            // 标识google pay http callback
            if (resultCode == 0) {
                JSONObject json;
                try {
                    json = new JSONObject(resultStr);
                    // The reply must be JSON with an int "ret" and a string "purchaseTime"; a
                    // missing key throws JSONException, which leaves the order saved.
                    int ret = json.getInt("ret");
                    String purchasetime = json.getString("purchaseTime");
                    if (ret == 0) {
                        Util.payCallback(0, "google pay success");
                    } else {
						Util.payCallback(-1, "google pay failed, php verify failed");
                    }
                    // Runs for both outcomes, keyed by the purchase time the server returns, so an
                    // order the server rejected is not retried.
                    deleteOrder(purchasetime);
                } 
                catch (JSONException e) {
                    Util.e("google pay http request excepiton");
					e.printStackTrace();
                }
            } 
        }
	}
    public void onDestroy(){
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        // Nulled even when dispose throws, so later calls see the null helper and skip billing
        // work.
        mHelper = null;
    }


	/**
	 * Returns false when IabHelper handled the result and true otherwise, so the caller can pass
	 * unhandled results on.
	 */
	public boolean onActivityResult(int requestCode,int resultCode,Intent data){
		boolean flag = true;
        Util.e("google pay onActivityResult , requestCode : " + requestCode + "  resultCode:" + resultCode + "data : " + data);
		if(mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)){  
			Util.e("onActivityResult handled by IABUtil.");  
			flag = false;
		}
		else{
            Util.e("onActivityResult not handled by IABUtil.");
		}
		return flag;
	}

	/**
	 * Recovers saved orders after each inventory query: a product no longer in the inventory is
	 * reported from its stored data, while one still owned is consumed first and then reported
	 * with the fresh purchase data.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener(){
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Util.e("QueryInventoryFinishedListener结束，结果 : " + result.toString());
			if (mHelper == null) {
				return;
			}
		
			if (result.isFailure()) {
				Util.e("query fail result is " + result);
				return;
			}
			
			Set<String> search_set = searchOrder();
            if(search_set == null || search_set.isEmpty())
            {
                Util.e("QueryInventoryFinishedListener结束，顺序为null或为空");
                return;
            }
			for(String s : search_set){
				SharedPreferences details = mActivity.getSharedPreferences(s, Activity.MODE_PRIVATE);
				final String productId = details.getString(PRODUCTID, "");
				// An order file with no product id is skipped and stays in the list.
				if(productId.isEmpty()){
					continue;
				}
				final Purchase p = inventory.getPurchase(productId);

                if (p == null) {
                    Util.e("Already consume, just call server, id : " + productId);
                    callServerPayback(details.getString(PURCHASETIME,""), details.getString(PRICE,""), details.getString(PRODUCTID,""), details.getString(ORDERID,""), details.getString(INAPP_PURCHASE_DATA,""), details.getString(INAPP_DATA_SIGNATURE,""));
                }
                else{
                    try{
                        Util.e("Have inventory to consume, id : " + productId);
                        mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener(){
                            public void onConsumeFinished(Purchase purchase, IabResult result){
                                Util.e("GameStart consume end, result : " + result.toString());
                                if(result.isSuccess()){
                                    // The stored price, product and order id go with the purchase
                                    // data from the inventory, not the stored JSON and signature.
                                    callServerPayback(""+p.getPurchaseTime(),details.getString(PRICE,""), details.getString(PRODUCTID,""), details.getString(ORDERID,""), p.getOriginalJson(), p.getSignature());
                                }
                            }
                        });
                    }
                    catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                        Util.e(e.getMessage());
                    }
                }
			}
		}
    };

    @Override
    public void receivedBroadcast() {
        try {
            // A query already in progress is skipped silently, since that running query will
            // process the saved orders anyway.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
        catch (IabHelper.IabAsyncInProgressException e) {
        }
    }

}
