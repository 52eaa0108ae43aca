/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, using a key made from the
 * bytes of a caller-supplied key string by InsecureSHA1PRNGKeyDerivator. The string methods wrap
 * the byte methods: encrypt turns the result into uppercase hex, and decrypt parses hex back to
 * bytes first. Every ciphertext begins with a random IV one cipher block long, which decrypt reads
 * back from the front, so both sides need the same key string and this layout. Helpers also make
 * random hex keys and convert between bytes and hex.
 */
package com.rentadex.sdk.adapter;

import android.text.TextUtils;

import com.rentadex.sdk.Util.InsecureSHA1PRNGKeyDerivator;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {
    private final static String AES = "AES";
    private final static String SHA1PRNG = "SHA1PRNG";
    private final static String IV = "ABCDEFGH01234567";

    /**
     * Null or empty input comes back unchanged, success gives uppercase hex, and any exception
     * gives null. The text is encoded with the platform default charset, which decrypt also uses
     * to rebuild the string.
     */
    public static String encrypt(String key, String clear) {
        if(TextUtils.isEmpty(clear)){
            return clear;
        }

        byte[] encrypted = null;
        try {
            encrypted = encrypt(key, clear.getBytes());
            return parseByte2HexStr(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The output is the IV followed by the cipher body. For example, 5 bytes of clear text pad to
     * one 16-byte block, so the result is 32 bytes, or 64 hex characters.
     */
    public static byte[] encrypt(String key, byte[] clear) throws Exception {
        byte[] raw = getRawKey(key.getBytes());
        SecretKeySpec skeySpec = new SecretKeySpec(raw, AES);
        Cipher cipher = Cipher.getInstance(AES + "/CBC/PKCS5Padding");
        // 每次加密用新的随机 IV, 放在密文前面
        byte[] iv = new byte[cipher.getBlockSize()];
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(clear);
        // copyOf leaves the IV at the front and zero-fills the rest, which the arraycopy then
        // overwrites with the body.
        byte[] encrypted = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, encrypted, iv.length, body.length);
        return encrypted;
    }

    public static String decrypt(String key, String encrypted) {
        if(TextUtils.isEmpty(encrypted)){
            return encrypted;
        }

        String clearText = null;
        try {
            byte[] clear = decrypt(key, parseHexStr2Byte(encrypted));

            clearText = new String(clear);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clearText;
    }

    /**
     * The input must hold at least one block of IV before the body. With a different key string or
     * altered data, doFinal usually throws, and the string wrapper turns that into null.
     */
    public static byte[] decrypt(String key, byte[] encrypted) throws Exception {
        byte[] raw = getRawKey(key.getBytes());
        SecretKeySpec skeySpec = new SecretKeySpec(raw, AES);
        Cipher cipher = Cipher.getInstance(AES + "/CBC/PKCS5Padding");
        int ivLength = cipher.getBlockSize();
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(encrypted, 0, ivLength));
        byte[] decrypted = cipher.doFinal(encrypted, ivLength, encrypted.length - ivLength);
        return decrypted;
    }

    /**
     * Returns 40 uppercase hex characters from 20 random bytes, or null if no SHA1PRNG provider
     * exists.
     */
    public static String generateKey() {
        try {
            SecureRandom sr = SecureRandom.getInstance(SHA1PRNG);
            byte[] bytes = new byte[20];
            sr.nextBytes(bytes);
            return toHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The seed is the raw key-string bytes, and 32 bytes are requested.
     */
    public static byte[] getRawKey(byte[] seed) throws Exception {
        byte[] raw = InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(seed, 32);
        return raw;
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Shifting and masking with 0x0f keeps each nibble in 0..15 even for negative bytes, so
        // byte -1 gives "FF".
        sb.append("0123456789ABCDEF".charAt((b >> 4) & 0x0f)).append("0123456789ABCDEF".charAt(b &
                0x0f));
    }


    /**
     * @param arrB 需要转换的byte数组
     * @return 转换后的Hex字符串
     * @功能 将byte转换为一个长度为2的16进制字符串
     */
    public static String parseByte2HexStr(byte arrB[]) {
        // Masking with 0xFF and zero-padding turn 10 into "a", then "0a", then "0A". A null array
        // throws here, whereas toHex returns an empty string.
        StringBuilder builder = new StringBuilder();
        for (int i = 0, len = arrB.length; i < len; i++) {
            // 每个byte与0xFF进行与运算,然后转化为10进制,避免负数干扰
            String tmp = Integer.toHexString(arrB[i] & 0xFF);
            if (tmp.length() == 1) {// 每个byte的16进制只能是一位数或两位数,如果是1则需要补0
                tmp = "0" + tmp;
            }
            builder.append(tmp.toUpperCase());// 转大写
        }
        return builder.toString();
    }

    /**
     * @param strIn 需要转换的字符串
     * @return byte数组
     * @功能 将16进制字符串转换为<font color=red>二进制</font>byte数组
     */
    public static byte[] parseHexStr2Byte(String strIn) {
        // An empty string gives null. An odd-length string drops its last character, so "ABC"
        // gives the one byte 0xAB. Non-hex characters throw NumberFormatException.
        if (strIn.length() < 1)
            return null;

        byte[] result = new byte[strIn.length()/2];
        for (int i = 0; i < strIn.length()/2; i++) {
            int high = Integer.parseInt( strIn.substring(i*2, i*2+1),16 );
            int low  = Integer.parseInt( strIn.substring(i*2+1, i*2+2),16 );
            // Values up to 255 wrap when cast, so "FF" becomes -1.
            result[i] = (byte) (high * 16 + low);
        }
        return result;
    }
}
