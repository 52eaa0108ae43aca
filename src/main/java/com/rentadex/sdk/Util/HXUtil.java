/*
 * Holds the SDK's shared static state and builds signed request URLs for the account endpoints. It
 * also checks account input, keeps a cached list of saved accounts backed by a SQLite helper, and
 * hands HTTP GETs to a background looper. init must run first with an Activity: it fills the
 * package, version, manifest-tag and device-id statics that the URL builders later embed. Each
 * builder lists name/value pairs for getUrlSign, which sorts them by key, URL-encodes them and
 * appends an MD5 sign over the values plus the app key. httpGet then posts the URL and callback to
 * the singleton's lazily created HandlerThread.
 */
package com.rentadex.sdk.Util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rentadex.sdk.RentaDexManager;
import com.rentadex.sdk.R;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;
import java.util.UUID;

public class HXUtil
{
	/**
	 * Used only for the debug token log in getLoginUrl; logger writes under its own literal tag
	 * instead.
	 */
	public static final String TAG = "RentaDexSdk";

	public static int s_acitvityType = 0; // activity类型
	public static String s_userOrderId = ""; // 用户订单Id
	public static String s_packageName = ""; // 应用包名
	public static String s_versionCode = ""; // 应用版本号 (整数)
	public static String s_versionName = ""; // 应用版本号 (显示字符串)
	/**
	 * The four tags come from the manifest meta-data keys yytag1 to yytag4, stay "" when absent,
	 * and are sent by the login and register URLs.
	 */
	public static String s_tag1 = "";
	public static String s_tag2 = "";
	public static String s_tag3 = "";
	public static String s_tag4 = "";

	/**
	 * Filled by init; until then the builders send an empty device value.
	 */
	public static String s_androidId = "";
	public static String s_serialNumber = "";
	public static String s_deviceUuid = ""; // 设备唯一确认id


	// 跟服务器交互的地址
	public static final String LOGIN_URL = "https://api.example/TwHxSDK/login";
	// 注册地址
	public static final String REGISTER_URL = "https://api.example/player/register";
	// 修改地址
	public static final String MODIFY_URL = "https://api.example/reset/password";
	// 修改地址
	public static final String CHANGE_PASSWORD_URL = "https://api.example/back/password";
	
	// 发送验证码地址
	public static final String SEND_VERTIFY_CODE_URL = "https://api.example/Mail/code";

	
	public static final String SEND_CHANGE_PASSWORD_CODE_URL = "https://api.example/resetmail/code";

	// 请求类型
	public final static int REQUEST_TYPE_LOGIN = 1;
	public final static int REQUEST_TYPE_AUTO_REG = 2;
	public final static int REQUEST_TYPE_REGISTER = 3;
	public final static int REQUEST_TYPE_UPDATE = 4;
	// CHANGE_PASSWORD
	public final static int CHANGE_PASSWORD = 14;
	public final static int SEND_CHANGE_PASSWORD_CODE = 13;
	// 绑定邮箱
	public final static int BIND_MAILBOX = 12;
	public final static int SEND_VERTIFY_CODE = 11;
	public final static int REQUEST_TYPE_GOOGLE_PAY = 10;
	public final static String BIND_MAILBOX_URL = "https://api.example/bind/email";
	public static String s_goodsName = ""; // 商品名称
	public static double s_payMoney = 0.0; // 支付现金
	/**
	 * A no-argument Handler binds to the Looper of the thread that loads this class, so
	 * runMainThread reaches the main thread only if HXUtil is first touched there.
	 */
	private final static Handler s_mainHandler = new Handler(); // 主线程的handler

	/**
	 * These strings are what callers pass as accountType to saveUserData.
	 */
	public static String s_account_type_rentadex = "biaogan";
	public static String s_account_type_facebook = "facebook";
	public static String s_account_type_google = "google";
	public static String s_account_type_tourist = "tourist";

	/**
	 * Returns the eagerly created singleton; the HTTP thread and the saved-account list live only
	 * on that one object.
	 */
	public static HXUtil getInstance()
	{
		return s_instance;
	}

	private HandlerThread m_httpHandlerThread = null; // http请求的线程
	private HXHttpHandler m_httpHandler = null; // http请求的handler

	private static HXUtil s_instance = new HXUtil(); // 单例
	/**
	 * Loaded once from the database, newest first, then kept in step with it by saveUserData and
	 * deleteUserData.
	 */
	private List<HXUserData> m_userDataList = null; // 用户数据
	private Timer m_timer = null;

	public void init(final Activity activity)
	{
		// Nothing in this class assigns m_timer, so this guard always passes and each call
		// re-reads every value below.
		if (m_timer == null) {

			// A failure here is printed and swallowed; statics set before the throw keep their new
			// values, the rest keep the old ones.
			try {
				// 初始化信息
				s_packageName = activity.getPackageName();
				PackageManager packageManager = activity.getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(s_packageName, 0);
				s_versionCode = String.valueOf(packageInfo.versionCode);
				s_versionName = packageInfo.versionName;

				// GET_META_DATA is needed for metaData to be filled; it is null when the manifest
				// declares no meta-data.
				ApplicationInfo appInfo = packageManager.getApplicationInfo(s_packageName, PackageManager.GET_META_DATA);
				if (appInfo.metaData != null) {
					s_tag1 = appInfo.metaData.getString("yytag1", "");
					s_tag2 = appInfo.metaData.getString("yytag2", "");
					s_tag3 = appInfo.metaData.getString("yytag3", "");
					s_tag4 = appInfo.metaData.getString("yytag4", "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A separate try, so a package-info failure above still lets the device id be built.
			try{
				s_serialNumber = "" + android.os.Build.SERIAL;
				s_androidId = "" + android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				// "" + null gives "null", so a missing id still hashes. The two int hash codes are
				// widened into the UUID's high and low longs, so the same id and serial always
				// give the same string.
				s_deviceUuid = new UUID(s_androidId.hashCode(), s_serialNumber.hashCode()).toString();
			}catch (Exception e) {
				e.printStackTrace();

			}

		}
	}

	/**
	 * 请求权限
	 */
	private void requestPermissions(Activity activity,String name)
	{
		// Runtime permission checks exist only from API 23; below that the permission is granted
		// at install. Request code 1 comes back in the activity's permission-result callback.
		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)//6.0权限处理
				&& (ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_DENIED)) {
			RentaDexManager.log("requestPermissions: WRITE_EXTERNAL_STORAGE");
			ActivityCompat.requestPermissions(activity, new String[]{name},1);// 这里的1是requestCode

		} else
		{
			RentaDexManager.log("Already had WRITE_EXTERNAL_STORAGE");
		}
	}

	/**
	 * 在主线程中执行
	 * 
	 * @param runnable
	 */
	public static void runMainThread(Runnable runnable)
	{
		// post only queues the runnable, so it runs later even when the caller is already on the
		// handler's thread.
		s_mainHandler.post(runnable);
	}

	/**
	 * 判断用户名的格式
	 * 
	 * @param name
	 * @return
	 */
	public static boolean isUserNameFormat(String name)
	{
		// An empty string passes, because the loop never runs; checkName enforces the length
		// separately.
		if (name == null)
		{
			return false;
		}

		int size = name.length();

		for (int i = 0; i < size; ++i)
		{
			char c = name.charAt(i);

			// Only ASCII letters, digits and underscore are allowed: "user_01" passes, "user-01"
			// fails at '-'.
			if (!(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z') && c != '_')
			{
				return false;
			}
		}

		return true;
	}

	public static boolean checkNameAndPassword(Activity activity, String name, String password)
	{
		// && short-circuits, so a bad name stops before the password check and at most one toast
		// is shown.
		return checkName(activity, name) && checkPassword(activity, password);
	}

	public static boolean checkName(Activity activity, String name)
	{

		// name must not be null, since length() is read first. Checks run in order: at least 6, at
		// most 32, then characters; "abc" only shows the too-short toast.
		if (name.length() < 6)
		{
			Toast.makeText(activity, R.string.rentadex_hxUtil_accountCannotbeLessSix, Toast.LENGTH_SHORT).show();
			return false;
		}

		if (name.length() > 32)
		{
			Toast.makeText(activity, R.string.rentadex_hxUtil_accountCannotbeMoreThan32, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!HXUtil.isUserNameFormat(name))
		{
			Toast.makeText(activity, R.string.rentadex_hxUtil_AccountStyle, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	public static boolean checkPassword(Activity activity, String password)
	{
		// Length 6 to 32 inclusive, with no character rule.
		if (password.length() < 6)
		{
			Toast.makeText(activity, R.string.rentadex_hxUtil_pwCannotbeLessSix, Toast.LENGTH_SHORT).show();
			return false;
		}

		if (password.length() > 32)
		{
			Toast.makeText(activity, R.string.rentadex_hxUtil_pwCannotbeMoreThan32, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	/**
	 * 获得设备信息
	 *
	 * @param activity
	 * @return
	 */
	public static String getUniqueId(Activity activity)
	{
		// The activity is ignored; the value comes from init and is "" if init has not run.
		return s_deviceUuid;
	}

	/**
	 * 获得安全的令牌
	 *
	 * @param password 通信密钥
	 * @param timeStr  时间戳
	 * @return
	 */
	public static String getToken(String password, String timeStr)
	{
		// token = MD5(MD5(password) + timeStr), so the raw password never enters the URL, and the
		// token differs for every second-resolution timestamp.
		return HXEncryptDecrypt.MD5(HXEncryptDecrypt.MD5(password) + timeStr);
	}

	/**
	 * 获得sign值的url
	 *
	 * @param paramArray
	 * @return
	 */
	public static String getUrlSign(String[] paramArray)
	{
		// An odd count returns "" with no sign, so callers end up with a URL that stops at "?". A
		// repeated key keeps only its last value.
		int len = paramArray.length;
		if (len % 2 != 0)
		{
			return "";
		}
		// TreeMap 有顺序
		TreeMap<String, String> paramMap = new TreeMap<String, String>();
		for (int i = 0; i < len - 1; i += 2)
		{
			paramMap.put(paramArray[i], paramArray[i + 1]);
		}

		String urlSubStr = "";
		String forSignStr = "";
		try
		{
			Set set = paramMap.keySet();
			Iterator it = set.iterator();
			// TreeMap yields keys in String order: {"name","bob","app_id","7"} gives
			// "app_id=7&name=bob", and the string to sign is "7bob".
			while (it.hasNext())
			{
				String key = (String) it.next();
				String value = paramMap.get(key);
				// 拼接url路径
				if (urlSubStr.equals(""))
				{
					urlSubStr += key + "=" + URLEncoder.encode(value, "UTF-8");
				} else
				{
					urlSubStr += "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
				}
				// 用来计算签名

				forSignStr += value;
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// The app key is mixed into the MD5 but never appears in the URL.
		return urlSubStr + "&sign=" + HXEncryptDecrypt.MD5(forSignStr + RentaDexManager.getAppKey());
	}

	/**
	 * 获得登录的url
	 *
	 * @param activity
	 * @return
	 */
	public static String getLoginUrl(Activity activity, String name, String password,String platformType)
	{
		// Whole seconds since the epoch, shared by the token and the time parameter so both
		// describe the same moment.
		String timeStr = "" + System.currentTimeMillis() / 1000;
		String token = getToken(password, timeStr);
		if( RentaDexManager.isSdkDebug())
			Log.i(TAG,"token:"+token);
		String result = LOGIN_URL + "?" + getUrlSign(new String[]{"ver", "1", "app_id", RentaDexManager.getAppId(), "device", getUniqueId(activity), "name", name, "tag1",
				HXUtil.s_tag1, "tag2", HXUtil.s_tag2, "tag3", HXUtil.s_tag3, "tag4", HXUtil.s_tag4, "time", timeStr, "token", token,"platformType",platformType});

		return result;
	}

	public static String getOtherLoginUrl(Activity activity, String platformToken,String platformId,String platformType)
	{
		String timeStr = "" + System.currentTimeMillis() / 1000;
		// Third-party login sends the platform token and id instead of a name and password, and
		// carries no tags.
		String result = LOGIN_URL + "?" + getUrlSign(new String[]{"ver", "1", "app_id", RentaDexManager.getAppId(), "device", getUniqueId(activity),  "platformToken", platformToken,"platformId",platformId,"platformType",platformType,"time", timeStr});

		return result;
	}

	/**
	 * 获得google支付的完整url
	 * @param paramMap
	 * @return
	 */
	public static String getGooglePayUrl(String httpUrl, Map<String, String> paramMap)
	{

		// Unlike the other builders this adds no sign, and the parameter order follows the given
		// map's iteration order; an empty map gives httpUrl + "?".
		String urlSubStr = "";
		try
		{
			Set set = paramMap.keySet();
			Iterator it = set.iterator();
			while (it.hasNext())
			{
				String key = (String) it.next();
				String value = paramMap.get(key);
				// 拼接url路径
				if (urlSubStr.equals(""))
				{
					urlSubStr += key + "=" + URLEncoder.encode(value, "UTF-8");
				} else
				{
					urlSubStr += "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return httpUrl + "?" + urlSubStr;
	}

	/**
	 * 获得注册的url
	 * @param activity
	 * @return
	 */
	public static String getRegisterUrl(Activity activity, String name, String password)
	{


		// The password is sent as its MD5 in passwd, not as a time-based token.
		String urlSubStr = getUrlSign(new String[]{"ver", "1", "app_id", RentaDexManager.getAppId(), "device", getUniqueId(activity), "name", name, "passwd", HXEncryptDecrypt.MD5(password),
				"tag1", HXUtil.s_tag1, "tag2", HXUtil.s_tag2, "tag3", HXUtil.s_tag3, "tag4", HXUtil.s_tag4, "time", String.valueOf(System.currentTimeMillis() / 1000)});

		// 设置网址
		String httpUrl = REGISTER_URL + "?" + urlSubStr;


		return httpUrl;
	}


	public static String getChangePasswdUrl(Activity activity, String name, String password,String code)
	{
		String timeStr = "" + System.currentTimeMillis() / 1000;


		String passwd = HXEncryptDecrypt.MD5(password);

		// The code is the one requested through getSendChangePasswdCodeUrl; the new password goes
		// as its MD5 and no ver pair is sent.
		String  urlSubStr = getUrlSign( new String[]{ "app_id",  RentaDexManager.getAppId(), "device", getUniqueId(activity), "name", name, "time", timeStr, "passwd", passwd,"code",code});

		// 设置网址
		String httpUrl = CHANGE_PASSWORD_URL + "?" + urlSubStr;

		return httpUrl;
	}


	public static String getSendChangePasswdCodeUrl(Activity activity, String name)
	{
		String timeStr = "" + System.currentTimeMillis() / 1000;
		String  urlSubStr = getUrlSign( new String[]{"app_id",  RentaDexManager.getAppId(), "device", getUniqueId(activity), "name", name, "time", timeStr});

		// 设置网址
		String httpUrl = SEND_CHANGE_PASSWORD_CODE_URL + "?" + urlSubStr;

		return httpUrl;
	}

	/**
	 * 获得修改密码的url
	 * @param activity
	 * @return
	 */
	public static String getModifyUrl(Activity activity, String name, String oldPassword, String newPassword)
	{

		String timeStr = "" + System.currentTimeMillis() / 1000;


		// The new password travels hashed in data, while the old one appears only inside the
		// time-based token.
		String data = HXEncryptDecrypt.MD5( newPassword );
		String token = getToken( oldPassword, timeStr);
		String  urlSubStr = getUrlSign( new String[]{"ver", "1", "app_id",  RentaDexManager.getAppId(), "data", data, "device", getUniqueId(activity), "name", 	name, "time", timeStr, "token", token, "type", "passwd"});

		// 设置网址
		String httpUrl = MODIFY_URL + "?" + urlSubStr;

		return httpUrl;
	}


	public static String getSendCodeUrl(Activity activity, String name, String email,String password)
	{

		String passwd = HXEncryptDecrypt.MD5(password);
		// No time pair is included, so the same inputs always yield the same URL and sign.
		String  urlSubStr = getUrlSign( new String[]{"ver", "1", "app_id",  RentaDexManager.getAppId(),  "passwd",passwd,  "device", getUniqueId(activity), "name", name, "email", email});

		// 设置网址
		String httpUrl = SEND_VERTIFY_CODE_URL + "?" + urlSubStr;


		return httpUrl;
	}

	public static String getBindMailboxUrl(Activity activity, String name, String email,String password,String code)
	{
		String passwd = HXEncryptDecrypt.MD5(password);
		String  urlSubStr = getUrlSign( new String[]{"ver", "1", "app_id",  RentaDexManager.getAppId(),  "passwd",passwd,  "device", getUniqueId(activity), "name", name, "email", email,"code",code});

		// 设置网址
		String httpUrl = BIND_MAILBOX_URL + "?" + urlSubStr;

		return httpUrl;
	}




	/**
	 * 返回用户数据, 从本地数据库读取
	 * 
	 * @param context
	 * @return
	 */
	public List<HXUserData> getUserDataList(Context context)
	{
		// The database is read only on the first call; later calls return the same list, and
		// context is then unused.
		if (m_userDataList == null)
		{

			HXSQLiteHelper dbHelper = new HXSQLiteHelper(context);
			m_userDataList = dbHelper.queryData(null, "last_time DESC");
		}
		return m_userDataList;
	}

	/**
	 * 获得一条用户数据
	 * 
	 * @param context
	 * @return
	 */
	public HXUserData getUserData(Context context, String name)
	{
		getUserDataList(context);
		// Matching is exact and case-sensitive; the first hit wins, and null means no saved
		// account has that name.
		for (HXUserData userData : m_userDataList)
		{
			if (userData.userName.equals(name))
			{
				return userData;
			}
		}
		return null;
	}

	/**
	 * 保存一次用户登录或注册信息
	 * 
	 * @param context
	 */
	public void saveUserData(Context context, String name, String password,String accountType)
	{
		saveUserData(  context,  name,  password,  accountType,  false);
	}

	public void saveUserData(Context context, String name, String password,String accountType,boolean isLogin)
	{
		// One pass finds the existing entry and the highest id: for ids 3, 7 and 5 a new entry
		// gets 8.
		getUserDataList(context);
		String timeStr = "" + System.currentTimeMillis() / 1000;
		HXUserData findUserData = null;

		// 找出已存在数据的位置
		int userDataId = 0;
		for (HXUserData userData : m_userDataList)
		{
			// find
			if (findUserData == null && userData.userName.equals(name))
			{
				findUserData = userData;
				
				// An existing entry is updated in place, so every holder of this object sees the
				// new password, flag, time and type.
				findUserData.SetSrcPassword(password);
				findUserData.isLogin = isLogin;
				findUserData.time = timeStr;
				findUserData.accountType = accountType;

			}

			// max
			if (userData.id > userDataId)
			{
				userDataId = userData.id;
			}
		}

		HXSQLiteHelper dbHelper = new HXSQLiteHelper(context);

		// 插入新数据
		if (findUserData == null)
		{

			// 如果超过数量(最多10个历史账号)
			if (m_userDataList.size() >= 10)
			{
				findUserData = m_userDataList.remove(m_userDataList.size() - 1);

				if (findUserData != null)
				{
					
					dbHelper.deleteData(findUserData.id);
				}
			}

			findUserData = new HXUserData();
			findUserData.id = userDataId + 1;
			findUserData.userName = name;
			findUserData.SetSrcPassword(password);
			findUserData.isLogin = isLogin;
			findUserData.accountType = accountType;
			findUserData.time = timeStr;
			// Inserting at index 0 keeps the same newest-first order that the "last_time DESC"
			// load produced.
			m_userDataList.add(0,findUserData);
		}
		else
		{
			// 最近保存的排在最前
			m_userDataList.remove(findUserData);
			m_userDataList.add(0,findUserData);
		}
		logger("data .tp   " + HXUserData.describeCurrentAccount());

		// The same object is saved whether it was just created or updated, so the list and the
		// database hold the same data.
		dbHelper.saveData(findUserData);
	}

	public static void logger(String msg)
	{
		if (RentaDexManager.isSdkDebug())
		{
			Log.e("RentaDexSDK",msg);
		}
	}

	/**
	 * 删除用户数据
	 * 
	 * @param context
	 * @param name
	 */
	public void deleteUserData(Context context, String name)
	{
		getUserDataList(context);

		// The break right after remove ends the for-each before its iterator advances again over
		// the changed list.
		for (HXUserData userData : m_userDataList)
		{
			if (userData.userName.equals(name))
			{
				m_userDataList.remove(userData);
				HXSQLiteHelper dbHelper = new HXSQLiteHelper(context);
				dbHelper.deleteData(userData.id);
				break;
			}
		}

	}

	/**
	 * Receives back the request type given to httpGet, so one callback can serve several request
	 * kinds.
	 */
	public static interface HttpCallback
	{
		void httpCallback(int requestType, int httpCode, String httpData);
	}

	public static void httpGet(int actionType, String url, HttpCallback callback)
	{
		// The message carries the URL under the key "url", the request type in what and the
		// callback in obj.
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		msg.setData(bundle);
		msg.what = actionType;
		msg.obj = callback;
		HXHttpHandler.connect(callback);
		// Returns right away; the request itself runs on the "http" background thread.
		HXUtil.getInstance().getHttpHandler().sendMessage(msg);
	}

	/**
	 * 返回http线程的handler
	 * 
	 * @return
	 */
	public HXHttpHandler getHttpHandler()
	{
		// The thread is created and started once; getLooper blocks until that thread's looper is
		// ready.
		if (m_httpHandler == null)
		{
			if (m_httpHandlerThread == null)
			{
				m_httpHandlerThread = new HandlerThread("http");
				m_httpHandlerThread.start();
			}
			m_httpHandler = new HXHttpHandler(m_httpHandlerThread.getLooper());
		}
		return m_httpHandler;
	}

}
