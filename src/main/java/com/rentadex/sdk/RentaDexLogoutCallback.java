/*
 * Called with no arguments when the player is logged out.
 */
package com.rentadex.sdk;

/**
 * 注销回调
 */
public interface RentaDexLogoutCallback {
    void run();
}
