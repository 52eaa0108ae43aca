/*
 * Receives the result of a sign-out as a success flag.
 */
package com.sydedex.account.listener;

public interface HippoSignOutListener {
    void onSignOut(boolean success);
}
