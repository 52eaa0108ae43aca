/*
 * Wraps AESUtils with one fixed key for the locally saved password, and hashes strings with MD5
 * for the server.
 */
package com.rentadex.sdk.Util;

import com.rentadex.sdk.adapter.AESUtils;

import java.security.MessageDigest;

/**
 * 本地保存密码的加密解密, 以及和服务器约定的 MD5 (32 位小写)
 */
public class HXEncryptDecrypt {
    private static final String KEY = "RentaDexSdkUserData";

    public static String encrypt(String src) {
        return AESUtils.encrypt(KEY, src);
    }

    public static String decrypt(String src) {
        return AESUtils.decrypt(KEY, src);
    }

    /**
     * Hashes the UTF-8 bytes of src. Any failure, including a null src, is printed and returns an
     * empty string instead of throwing. The lowercase step makes the hex lowercase whatever case
     * parseByte2HexStr produces.
     */
    public static String MD5(String src) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
            return AESUtils.parseByte2HexStr(digest).toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
