/*
 * Contract for an account back end. It is first initialised with a config. The listener given to
 * setListener receives the results of showLogin or signInAnonymously, and the host activity passes
 * its results in through onActivityResult. signOut reports through its own listener, and events
 * can be logged with or without string parameters.
 */
package com.sydedex.account.platform.base;

import android.content.Context;
import android.content.Intent;

import com.sydedex.account.config.HPAccountConfig;
import com.sydedex.account.info.HippoAccountInfo;
import com.sydedex.account.listener.HippoAccountSDKListener;
import com.sydedex.account.listener.HippoSignOutListener;

import java.util.Map;

public abstract class AccountBase {
    public abstract void init(Context context, HPAccountConfig config);

    public abstract void showLogin();

    public abstract HippoAccountInfo getAccountInfo();

    public abstract void setListener(HippoAccountSDKListener listener);

    public abstract void signOut(HippoSignOutListener listener);

    public abstract void logEvent(String eventName, Map<String, String> params);

    public abstract void logEvent(String eventName);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void signInAnonymously();
}
