package com.zalberen.wydzg.dm.pay;

/**
 * 支付接口
 */
public interface PayCallback {
    /**
     *  支付结果
     */
    public static final int FAIL = -1;
    /**
     * Matches the 0 and -1 codes passed to Util.payCallback.
     */
    public static final int SUCCEED = 0;

    /**
     * 回调函数
     * @param payResult 支付结果
     * @param message 结果信息
     */
    void run(int payResult, String message);
}
