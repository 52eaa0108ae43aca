/*
 * Holds one account row as HXSQLiteHelper reads and writes it, with the password kept in encrypted
 * form and converted through HXEncryptDecrypt. Static fields carry process-wide state for the
 * current session.
 */
package com.rentadex.sdk.Util;

import com.google.android.gms.common.api.GoogleApiClient;

public class HXUserData {
    public int id = 0;
    public String userName = "";
    public String password = "";
    public boolean isLogin = false;
    public String time = "";
    public String accountType = "";

    public int extraIntOne = 0;
    public int extraIntTwo = 0;
    public String extraStringOne = "";
    public String extraStringTwo = "";

    /**
     * Returns the decrypted form of the stored password, which is expected to have come from
     * SetSrcPassword or the database.
     */
    public String GetSrcPassword() {
        String deCryptPasswd = HXEncryptDecrypt.decrypt(password);
        return deCryptPasswd;
    }

    public void SetSrcPassword(String src) {
        String enCryptPasswd = HXEncryptDecrypt.encrypt(src);
        password = enCryptPasswd;
    }
    
    
    /**
     * These statics are shared by every caller in the process, not per instance, and change only
     * when assigned.
     */
    public static String s_curUserName = "";

	public static String s_curAccountType = "";

	public static String s_curPassword = "";

	public static String s_roleId = "";

	public static  String s_serverId = "";

	public static int s_curSendVertifyCodeTime = 0;
	public static int s_curResetPwdVertifyCodeTime = 0; 
	
	public static String s_roleLevel = "";
	public static String s_roleName = "";
	
	public static String s_curUserId = "";
	
	public static boolean s_isLogin = false;
	
	/**
	 * Joins the current name, password and account type with '&' into a single string.
	 */
	public static String describeCurrentAccount()
	{
		return "s_curUserName = " + s_curUserName + "&s_curPassword = " + s_curPassword + "&accountType = " + s_curAccountType;
	}
	
	public static GoogleApiClient mGoogleApiClient;
}
