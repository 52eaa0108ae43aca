/*
 * Receives a login outcome, its message and the logged-in user's data.
 */
package com.rentadex.sdk;

/**
 * 登录回调: resultFlag 为 0 表示成功
 */
public interface RentaDexLoginCallback {
    void run(int resultFlag, String resultMsg, LoginCallBackData data);
}
