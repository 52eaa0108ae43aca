/*
 * Filled with the user and session ids for a login callback; both start empty, never null.
 */
package com.rentadex.sdk;

/**
 * 登录成功后回调给游戏的数据
 */
public class LoginCallBackData {
    public String userId = "";
    public String sessionId = "";
}
