package com.pribetra.plugin.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 使用系统默认规则的主机名验证
 */
final class PlatformHostnameVerifier implements HostnameVerifier {

	private NetworkClient owner;

	private final HostnameVerifier delegate;

	/**
	 * 构造函数
	 * 
	 * @param owner 所属网络客户端
	 */
	PlatformHostnameVerifier(NetworkClient owner) {
		// Captures whichever default verifier is installed when this object is constructed.
		HostnameVerifier current = HttpsURLConnection.getDefaultHostnameVerifier();
		// Avoid delegating to an earlier instance of this class.
		if (current instanceof PlatformHostnameVerifier) {
			// Each NetworkClient constructor installs a new instance. Unwrapping one level keeps
			// this from forming a chain, because every instance already holds a non-wrapper
			// delegate.
			current = ((PlatformHostnameVerifier) current).delegate;
		}
		delegate = current;
	}

	/**
	 * 主机名验证
	 * 
	 * @param hostname 主机名
	 * @param session SSL会话
	 * @return 如果主机名无效，返回false；否则返回true。
	 */
	@Override
	public final boolean verify(String hostname, SSLSession session) {
		return delegate.verify(hostname, session);
	}

}
