/*
 * Receives a payment outcome as a code and a message.
 */
package com.rentadex.sdk;

/**
 * 支付回调: resultCode 为 0 表示成功, -1 表示失败
 */
public interface RentaDexPayCallback {
    void run(int resultCode, String resultMsg);
}
