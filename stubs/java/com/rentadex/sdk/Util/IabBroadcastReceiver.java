// Stand-in for the in-app billing sample's IabBroadcastReceiver: tells its listener when the
// store broadcasts that purchases were updated.
package com.rentadex.sdk.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    /** The action the store broadcasts when purchases change. */
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // There is no null check here, so a null listener throws, whereas the sample's receiver
        // skips a null listener.
        mListener.receivedBroadcast();
    }
}
