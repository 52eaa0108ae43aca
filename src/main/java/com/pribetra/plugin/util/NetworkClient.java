/*
 * Downloads a URL into a local file over HttpURLConnection. When the active network is mobile
 * data, it routes through the platform's default proxy. The Context constructor sets 30-second
 * timeouts and installs a PlatformHostnameVerifier as the process-wide default for HTTPS; that
 * verifier delegates to whatever verifier was the default before. downloadFile first calls
 * updateProxy, which rewrites the shared proxy field that the connection then reads. The remaining
 * members are static helpers for lenient JSON reads, int parsing, amount and time formatting, and
 * status text.
 */
package com.pribetra.plugin.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * 网络客户端
 */
public class NetworkClient {

    // ---------------------------------------------------------------//
    // variables and constants

    Context context;
    /**
     * Both are in milliseconds and are passed straight to the connection in downloadFile; only the
     * Context constructor sets them.
     */
    int connectTimeout;
    int readTimeout;
    /**
     * Rewritten by each updateProxy call; null means a direct connection.
     */
    Proxy proxy = null;

    // ---------------------------------------------------------------//
    // constructors

    /**
     * 构造函数（不设置上下文和超时）
     */
    public NetworkClient() {
    }

    /**
     * 构造函数
     * 
     * @param ctx 上下文画面
     */
    public NetworkClient(Context ctx) {
        connectTimeout = 30 * 1000;
        readTimeout = 30 * 1000;
        context = ctx;

        // This replaces a JVM-wide default, so it affects every HttpsURLConnection in the process,
        // not just this client. The verifier skips past an earlier instance of itself when
        // choosing its delegate, so building several clients does not chain verifiers.
        HttpsURLConnection.setDefaultHostnameVerifier(new PlatformHostnameVerifier(this));
    }

	/**
	 * 解析整数，失败时返回0（不使用defaultValue）
	 */
	private static int parseIntSafe(String numberString, int defaultValue) {
		int result = 0;

		try {
			// A null string, "12a" or a number beyond int range all land in the catch and give 0.
			result = Integer.parseInt(numberString);
		} catch (Exception ignore) {
			result = 0;
		}

		return result;
	}

	/**
	 * 如果JSON实例存在，则取出指定的值，否则 返回默认值
	 */
	public static int getJsonInt(JSONObject jsObj, String key, int defaultValue) {
		int retValue = defaultValue;

		try {
			// A null jsObj throws inside the try and is caught, so it also yields defaultValue.
			if (jsObj.has(key)) {
				retValue = jsObj.getInt(key);
			}
		} catch (Exception ignore) {
			// Fallthrough and return default value.
		}

		return retValue;
	}

	/**
	 * 如果JSON实例存在，则取出指定的值，否则 返回默认值
	 */
	private static long getJsonLong(JSONObject jsObj, String key,
									long defaultValue) {
		long retValue = defaultValue;

		try {
			if (jsObj.has(key)) {
				retValue = jsObj.getLong(key);
			}
		} catch (Exception ignore) {
			// Fallthrough and return default value.
		}

		return retValue;
	}

	/**
	 * 费用（支付系统）以“分”为单位，格式化为：0.01
	 */
	private static String formatAmount(int amount) {
		DecimalFormat decimalFormat = new DecimalFormat("##0.00");

		// Amounts are in cents: 1234 becomes 12.34 and formats as "12.34".
		float money = (float) amount / 100;
		String priceConverted = "";
		priceConverted = decimalFormat.format(money);
		// Only a zero fraction is dropped: 500 formats as "5.00" and becomes "5", while 1250 stays
		// "12.50".
		priceConverted = priceConverted.replace(".00", "");

		return priceConverted;
	}

	/**
	 * 如果JSON实例存在，则取出指定的值，否则返回null
	 */
	public static String getJsonString(JSONObject jsObj, String key) {
		String retValue = null;

		try {
			if (jsObj.has(key)) {
				retValue = jsObj.getString(key);
			}
		} catch (Exception ignore) {
			// Will return default null later.
		}

		return retValue;
	}

	/**
	 * 是否是16位数字
	 */
	private static boolean isSixteenDigits(String value) {
		// Needs exactly 16 characters, each passing Character.isDigit, which also accepts
		// non-ASCII Unicode digits; null gives false.
		if (value != null && value.length() == 16) {
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if (!Character.isDigit(c))
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 获取当前时间
	 */
	private static String currentTimeString() {
		Date now = new Date();
		// getInstance uses the SHORT style for both date and time in the default locale.
		DateFormat fmt = DateFormat.getInstance();
		return fmt.format(now);
	}

	/**
	 * 根据status来返回描述
	 */
	private static String statusText(int status) {
		// -1失败 0 处理中 1成功
		String statusText = "未知";
		// Any code other than -1, 0 or 1 keeps the initial unknown label.
		switch (status) {
			case -1:
				statusText = "失败";
				break;
			case 0:
				statusText = "处理中";
				break;
			case 1:
				statusText = "成功";
				break;
			default:
				break;
		}
		return statusText;
	}

	/**
	 * 是否是16位数字
	 */
	private static boolean isDigitsOnly16(String value) {
		if (value != null && value.length() == 16) {
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if (!Character.isDigit(c))
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 如果JSON实例存在，则取出指定的布尔值，否则返回true
	 */
	private static boolean getJsonBoolean(JSONObject jsObj, String key) {
		// A missing key, a null object or a non-boolean value all yield true.
		boolean retValue = true;

		try {
			// 如果JSON实例存在，则取出指定的值，否则 返回默认值
			if (jsObj.has(key)) {
				retValue = jsObj.getBoolean(key);
			}
		} catch (Exception ignore) {
		}
		return retValue;
	}

	private static int parseIntOrZero(String value) {
		return parseIntSafe(value, 0);
	}

	/**
	 * 更新所使用的代理
	 */
	private void updateProxy() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// proxy is set anew on each call, so it is only used while the current network is mobile and
		// has a proxy.
		proxy = null;
		// Only an available mobile connection can set a proxy; Wi-Fi or no active network leaves
		// the direct connection.
		if (info != null && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE) // 当前使用移动网络
		{
			String proxyHost = android.net.Proxy.getDefaultHost();
			int port = android.net.Proxy.getDefaultPort();
			// A null host means no default proxy is configured, so the field stays null.
			if (proxyHost != null) {
				InetSocketAddress sa = new InetSocketAddress(proxyHost, port);
				proxy = new Proxy(Proxy.Type.HTTP, sa);
			}
		}
	}

	/**
	 * HTTPS安装主机名确认
	 */
	private void installHostnameVerifier() {
		HttpsURLConnection.setDefaultHostnameVerifier(new PlatformHostnameVerifier(this));
	}

	// ---------------------------------------------------------------//
	// public methods

	/**
	 * 客户端是否连上了网络
	 * 
	 * @return 如果连上了网络，返回true。否则返回false。
	 */
	public boolean hasConnectedNetwork() {
		// 判断网络是否连接
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectMgr != null) {
			NetworkInfo[] info = connectMgr.getAllNetworkInfo();

			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Returns true as soon as any network of any type reports CONNECTED; a null
					// manager or list gives false.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public boolean downloadFile(String httpUrlStr, String localPath) {
		// 更新代理
		updateProxy();
		InputStream inputStream = null;
		FileOutputStream fos = null;

		URL httpUrl = null;
		try {
			// A malformed URL string returns false before any connection is attempted.
			httpUrl = new URL(httpUrlStr);
		} catch (Exception ignore) {
			return false;
		}

		HttpURLConnection conn = null;
		// The proxy chosen by updateProxy above decides which openConnection overload is used.
		if (this.proxy != null) {

			try {
				conn = (HttpURLConnection) httpUrl.openConnection(this.proxy);
			} catch (IOException e) {
				return false;
			}
		} else {

			try {
				conn = (HttpURLConnection) httpUrl.openConnection();
			} catch (IOException e) {
				return false;
			}
		}

		// Every failure below returns false instead of throwing, so the caller only sees success
		// or failure.
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setDoInput(true);

		try {
			conn.connect();
		} catch (IOException ignore) {
			return false;
		}

		try {
			inputStream = conn.getInputStream();
			int c = 0;
			byte[] b = new byte[1024];

			// 创建文件
			File file = new File(localPath);
			// createNewFile does nothing if the file exists; FileOutputStream then truncates it,
			// so an existing file is overwritten.
			file.createNewFile();

			// 将内容写入文件
			fos = new FileOutputStream(file);

			// read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
			// bytes is written as it arrives.
			while ((c = inputStream.read(b)) > 0) {
				fos.write(b, 0, c);
			}
			fos.close();
			inputStream.close();
			return true;
		} catch (IOException ignore) {
			return false;
		} finally {
			// Closes the streams when an exception skipped the closes above; per Closeable,
			// closing an already closed stream has no effect.
			try {
				if (fos != null) fos.close();
			} catch (IOException ignore) {
			}
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException ignore) {
			}
			// Runs on every path after a successful connect, including success, releasing the
			// connection.
			conn.disconnect();
		}

	}

}
