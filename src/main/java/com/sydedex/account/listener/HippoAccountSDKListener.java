/*
 * Receives sign-in outcomes: one success and failure pair for platform sign-in and one for
 * anonymous sign-in, with a code and message on failure.
 */
package com.sydedex.account.listener;

import com.sydedex.account.info.HippoAccountInfo;
import com.sydedex.account.platform.HPAccountPlatform;

public interface HippoAccountSDKListener {
    void onSignInAccountSuccess(HippoAccountInfo accountInfo, HPAccountPlatform platform);

    void onSignInAccountFailure(int code, String message);

    void onSignInAnonymouslySuccess(HippoAccountInfo accountInfo, HPAccountPlatform platform);

    void onSignInAnonymouslyFailure(int code, String message);
}
