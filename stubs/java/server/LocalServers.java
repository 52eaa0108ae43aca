// Stand-in for the SDK's account server (the https://api.example/... requests built in HXUtil:
// login, register, password change, mail codes, mailbox binding) and for the game's pay server
// (the order reports of both GooglePayUtil classes). In memory, on 127.0.0.1; the code's host
// names reach it through the JVM's http.proxyHost / http.proxyPort and, for TLS,
// https.proxyHost / https.proxyPort (tlsProxyPort(), which answers CONNECT), so it dispatches by
// path. The account server answers over TLS only, with a key made for api.example at first use
// (tls() trusts it). Mail codes are "sent" by printing them to stdout.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class LocalServers {

	private static final class Account {
		String userId, passwd, email; // passwd: MD5 of the password, as the client sends it
	}

	private static SSLContext s_tls;
	private final HttpServer http;
	private final HttpsServer https;
	private final ServerSocket tunnel;
	private final String appKey;
	private final Map<String, Account> accounts = new HashMap<>(); // by name
	private final Map<String, String> platformUsers = new HashMap<>(); // platformType:platformId -> user id
	private final Map<String, String[]> codes = new HashMap<>(); // name -> {code, email}, until used
	private final Map<String, String> paidOrders = new HashMap<>(); // ORDERID -> purchase data
	private final SecureRandom random = new SecureRandom();
	private int nextUserId = 10001;

	private LocalServers(int port, String appKey) throws IOException {
		this.appKey = appKey;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		https.createContext("/", this::handle);
		https.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(this::acceptTunnels);
	}

	/** A TLS context with the key made for api.example, which it also trusts. */
	public static synchronized SSLContext tls() throws IOException {
		if (s_tls == null) {
			try {
				File store = File.createTempFile("localservers", ".p12");
				store.delete();
				store.deleteOnExit();
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=api.example",
						"-ext", "SAN=dns:api.example", "-storetype", "PKCS12", "-keystore", store.getPath(),
						"-storepass", "localservers", "-keypass", "localservers").redirectErrorStream(true).start();
				keytool.getInputStream().readAllBytes();
				if (keytool.waitFor() != 0) throw new IOException("keytool failed");
				KeyStore ks = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(store)) {
					ks.load(in, "localservers".toCharArray());
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, "localservers".toCharArray());
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks);
				SSLContext tls = SSLContext.getInstance("TLS");
				tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
				s_tls = tls;
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		return s_tls;
	}

	/** Starts both servers on 127.0.0.1:port (0: any free port). */
	public static LocalServers start(int port, String appKey) throws IOException {
		return new LocalServers(port, appKey);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The port for https.proxyPort: it answers CONNECT and passes the bytes on to the TLS listener. */
	public int tlsProxyPort() {
		return tunnel.getLocalPort();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		try {
			tunnel.close();
		} catch (IOException ignored) {
		}
	}

	private void acceptTunnels() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				InputStream in = client.getInputStream();
				for (int end = 0, c; end < 4 && (c = in.read()) >= 0; ) // the request ends with an empty line
					end = (c == '\r' || c == '\n') ? end + 1 : 0;
				Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				daemon(() -> pipe(client, server));
				daemon(() -> pipe(server, client));
			} catch (IOException ignored) { // closed by stop()
			}
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException ignored) {
		}
		try {
			from.close();
			to.close();
		} catch (IOException ignored) {
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "LocalServers");
		t.setDaemon(true);
		t.start();
	}

	/** The code last mailed to the account, or null once it has been used. */
	public synchronized String lastCode(String name) {
		String[] sent = codes.get(name);
		return sent == null ? null : sent[0];
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java -cp target/classes server.LocalServers <port> <appKey>");
			System.exit(2);
		}
		LocalServers s = start(Integer.parseInt(args[0]), args[1]);
		log("listening on 127.0.0.1:" + s.port() + " (use it as http.proxyHost/http.proxyPort), CONNECT on "
				+ s.tlsProxyPort() + " (https.proxyHost/https.proxyPort)");
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		String body;
		switch (path) {
			case "/TwHxSDK/login":
			case "/player/register":
			case "/reset/password":
			case "/Mail/code":
			case "/resetmail/code":
			case "/bind/email":
			case "/back/password":
				body = !(ex instanceof HttpsExchange) ? null : signed(p) ? account(path, p) : "{\"ret\":9,\"msg\":\"sign error\"}";
				break;
			default:
				body = p.containsKey("ORDERID") ? pay(p) : null;
		}
		log(ex.getRequestMethod() + " " + path + " -> " + (body == null ? "404" : body));
		byte[] out = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(body == null ? 404 : 200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String account(String path, Map<String, String> p) {
		String name = get(p, "name");
		Account a = accounts.get(name);
		switch (path) {
			case "/TwHxSDK/login": {
				String type = get(p, "platformType"), userId;
				if (p.containsKey("platformId")) {
					if (get(p, "platformToken").isEmpty()) return ret(-2, "no platform token");
					userId = platformUsers.computeIfAbsent(type + ":" + get(p, "platformId"), k -> String.valueOf(nextUserId++));
				} else {
					if (a == null) return ret(-1, "no such account");
					if (!token(a, p)) return ret(-2, "wrong password");
					userId = a.userId;
				}
				return "{\"ret\":0,\"data\":{\"user_id\":" + q(userId) + ",\"session_id\":"
						+ q(UUID.randomUUID().toString().replace("-", "")) + ",\"platformType\":" + q(type) + "}}";
			}
			case "/player/register":
				if (a != null) return ret(1, "account exists");
				a = new Account();
				a.userId = String.valueOf(nextUserId++);
				a.passwd = get(p, "passwd");
				accounts.put(name, a);
				return ret(0, "registered");
			case "/reset/password":
				if (a == null) return ret(-1, "no such account");
				if (!token(a, p)) return ret(-2, "wrong password");
				a.passwd = get(p, "data");
				return ret(0, "changed");
			case "/Mail/code": {
				String email = get(p, "email");
				if (a == null) return ret(-1, "no such account");
				if (!a.passwd.equalsIgnoreCase(get(p, "passwd"))) return ret(2, "wrong password");
				if (a.email != null) return ret(1, "already bound");
				if (!isEmail(email)) return ret(3, "bad mailbox");
				return mail(name, email);
			}
			case "/bind/email": {
				String email = get(p, "email");
				String[] sent = codes.get(name);
				if (a == null) return ret(1, "no such account");
				if (!a.passwd.equalsIgnoreCase(get(p, "passwd"))) return ret(2, "wrong password");
				if (!isEmail(email)) return ret(3, "bad mailbox");
				for (Account other : accounts.values())
					if (email.equals(other.email)) return ret(-1, "mailbox bound to another account");
				if (sent == null || !sent[0].equals(get(p, "code")) || !sent[1].equals(email)) return ret(4, "wrong or used code");
				codes.remove(name);
				a.email = email;
				return ret(0, "bound");
			}
			case "/resetmail/code":
				if (a == null) return ret(-1, "no such account");
				if (a.email == null) return ret(3, "no mailbox bound");
				return mail(name, a.email);
			default: { // "/back/password"
				String[] sent = codes.get(name);
				if (a == null) return ret(-1, "no such account");
				if (sent == null || !sent[0].equals(get(p, "code"))) return ret(-2, "wrong or used code");
				codes.remove(name);
				a.passwd = get(p, "passwd");
				return ret(0, "changed");
			}
		}
	}

	/**
	 * Checks the reported purchase data against the order fields (the payload, where the game gave
	 * one, is the order id) and its signature (the billing stand-in signs with the Base64 SHA-256
	 * digest of the data); an order is paid once.
	 */
	private String pay(Map<String, String> p) {
		String order = get(p, "ORDERID"), time = get(p, "PURCHASETIME"), data = get(p, "INAPP_PURCHASE_DATA");
		boolean ok = !time.isEmpty() && time.equals(field(data, "purchaseTime"))
				&& get(p, "PRODUCTID").equals(field(data, "productId"))
				&& (field(data, "developerPayload").isEmpty() || order.equals(field(data, "developerPayload")))
				&& "0".equals(field(data, "purchaseState"))
				&& get(p, "INAPP_DATA_SIGNATURE").equals(Base64.getEncoder().encodeToString(digest("SHA-256", data)))
				&& data.equals(paidOrders.computeIfAbsent(order, k -> data));
		return "{\"ret\":" + (ok ? 0 : 1) + ",\"purchaseTime\":" + q(time) + "}";
	}

	private String mail(String name, String email) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(name, new String[]{code, email});
		log("mail to " + email + " (account " + name + "): your code is " + code);
		return ret(0, "sent");
	}

	/** token = MD5(MD5(password) + time), against the stored password hash. */
	private static boolean token(Account a, Map<String, String> p) {
		return md5(a.passwd + get(p, "time")).equalsIgnoreCase(get(p, "token"));
	}

	/** sign = MD5(the other values in key order + the app key). */
	private boolean signed(Map<String, String> p) {
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet())
			if (!e.getKey().equals("sign")) s.append(e.getValue());
		return md5(s + appKey).equalsIgnoreCase(get(p, "sign"));
	}

	private static boolean isEmail(String s) {
		return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	private static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1).trim() : null;
	}

	private static TreeMap<String, String> params(String query) {
		TreeMap<String, String> p = new TreeMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private static String get(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static String ret(int ret, String msg) {
		return "{\"ret\":" + ret + ",\"msg\":" + q(msg) + "}";
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String md5(String s) {
		StringBuilder hex = new StringBuilder();
		for (byte b : digest("MD5", s))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static byte[] digest(String algorithm, String s) {
		try {
			return MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void log(String msg) {
		System.out.println("[LocalServers] " + msg);
	}
}
