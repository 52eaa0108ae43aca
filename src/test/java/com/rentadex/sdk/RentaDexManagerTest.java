/*
 * Robolectric tests drive RentaDexManager the way a game would: init, login through the fragments
 * of RentaDexActivity, logout and pay, plus the HXUtil helpers behind them. setUp rebuilds a fresh
 * process state for each test. It clears the init flag, replaces the HXUtil and GooglePayUtil
 * singletons and blanks the current user, then starts a new LocalServers on a free port and routes
 * HTTP and HTTPS to it through the JVM proxy properties. Replies come back on the SDK's http
 * handler thread and are posted to the main looper, so tests poll with waitFor, which sleeps and
 * idles that looper. Every callback is appended to calls as a string, and the assertions compare
 * those strings.
 */
package com.rentadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.rentadex.sdk.Util.GooglePayUtil;
import com.rentadex.sdk.Util.HXEncryptDecrypt;
import com.rentadex.sdk.Util.HXHttpHandler;
import com.rentadex.sdk.Util.HXSQLiteHelper;
import com.rentadex.sdk.Util.HXUserData;
import com.rentadex.sdk.Util.HXUtil;
import com.rentadex.sdk.Util.IabBroadcastReceiver;
import com.rentadex.sdk.Util.IabHelper;
import com.rentadex.sdk.Util.ResId;
import com.rentadex.sdk.fragment.LoginViewFragment;
import com.rentadex.sdk.fragment.ModifyPasswordViewFragment;
import com.rentadex.sdk.fragment.MultiLoginViewFragment;
import com.rentadex.sdk.fragment.RegisterViewFragment;
import com.rentadex.sdk.fragment.WebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import server.LocalServers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RentaDexManagerTest {
    /**
     * The app key given both to init and to LocalServers.start, so the signatures the SDK makes
     * match what the server expects; the bad-key test changes s_appKey to break exactly this
     * match.
     */
    private static final String KEY = "testkey";
    /**
     * Regex for the login callback line "code msg userId sessionId": code 0, message "succeed",
     * user id 10001 and a 32-character word session id.
     */
    private static final String SESSION = "0 succeed 10001 \\w{32}";
    /**
     * Callbacks in arrival order, so tests check both content and sequence; JUnit makes a new
     * instance per test, so it always starts empty.
     */
    private final List<String> calls = new ArrayList<>();
    private LocalServers server;
    /**
     * Plain activity playing the game: SDK calls get it, and RentaDexActivity is started from it.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // A fresh game process: nothing initialised, nobody logged in.
        RentaDexManager.s_isInit = false;
        // The private singleton is swapped through reflection so nothing built by an earlier test,
        // such as the device uuid, carries over.
        setStatic(HXUtil.class, "s_instance", new HXUtil());
        // Drops the billing singleton the same way a restart does in the unreported-orders test.
        setStatic(GooglePayUtil.class, "instance", null);
        // Chained assignment sets all four to "", meaning nobody is logged in; pay refuses with
        // "Please log in first" while s_curUserId is empty.
        HXUserData.s_curUserName = HXUserData.s_curPassword = HXUserData.s_curUserId = HXUserData.s_curAccountType = "";
        // Port 0 lets the OS choose a free port, so repeated runs do not collide.
        serve(LocalServers.start(0, KEY));
        // setup() takes the activity through create, start and resume, so it can start other
        // activities.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Each test gets its own server; stopping it here frees the port and its threads.
        server.stop();
        // The paid flag is static and would otherwise leak into the next test run in the same JVM.
        IabHelper.setPaidForTest(false);
        // Without clearing these, later tests in the JVM would still send traffic to the stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Records the server for tearDown and routes every URL connection through it: plain HTTP to
     * port() and HTTPS to the separate tlsProxyPort(). It is called again after a stop to swap in
     * a new server mid-test.
     */
    private void serve(LocalServers s) throws Exception {
        server = s;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(s.tlsProxyPort()));
        // The default SSL factory is built from LocalServers.tls(), so HTTPS handshakes with the
        // local server's certificate succeed.
        HttpsURLConnection.setDefaultSSLSocketFactory(LocalServers.tls().getSocketFactory());
    }

    /**
     * Writes a static field whatever its access; the target is null because the field is static. A
     * renamed field throws NoSuchFieldException, so the test fails loudly.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * App id "1001" and KEY are what getAppId and getAppKey must return later; idle then runs
     * whatever init posted to the main looper.
     */
    private void init() {
        RentaDexManager.init(host, "1001", KEY, "billing-key", "test", true);
        idle();
    }

    /**
     * login asks host to start RentaDexActivity, and that intent is taken with
     * getNextStartedActivity and built. Taking it consumes it, which is why the not-init test sees
     * null. The callback records "code msg userId sessionId".
     */
    private RentaDexActivity open() {
        init();
        RentaDexManager.login(host, (code, msg, data) -> calls.add(code + " " + msg + " " + data.userId + " " + data.sessionId));
        RentaDexActivity a = Robolectric.buildActivity(RentaDexActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        idle();
        return a;
    }

    /**
     * Creates the account on the local server by opening the register URL directly, without the
     * UI; the body is discarded.
     */
    private void register(String name, String password) throws Exception {
        new URL(HXUtil.getRegisterUrl(host, name, password)).openStream().close();
    }

    /**
     * Pay URL and user id "10001" are fixed; the callback records "code msg".
     */
    private void pay(double money, String goods, String order) {
        RentaDexManager.pay(host, money, goods, order, "http://pay.example/pay", "10001", (code, msg) -> calls.add(code + " " + msg));
        idle();
    }

    /**
     * Robolectric's main looper runs posted tasks only when idled, so every step that posts work
     * must call this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most 5 s) for a reply of the "http" thread to reach the main looper. */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms give the 5 s limit; idling each round lets replies posted by the
        // http thread run here.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checks once more so the caller gets the final state; a timeout returns false rather than
        // throwing, so the caller must assert.
        return done.getAsBoolean();
    }

    private static String toast() {
        // Null when no toast has been shown in this test.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Asserting after waiting turns a timeout into an expected-versus-actual message. If the
     * latest toast already has this text, it returns at once, so tests await only texts that
     * differ from the previous toast.
     */
    private static void awaitToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(toast()));
        assertEquals(text, toast());
    }

    private static boolean logged(String text) {
        // Logs pile up over a test; clear ShadowLog first when an earlier line could also match,
        // as the unreported-orders test does.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    private static EditText edit(Activity a, String id) {
        // Ids are looked up by name through ResId at runtime rather than through R constants.
        return (EditText) a.findViewById(ResId.getResId("id", id));
    }

    private static void click(Activity a, String id) {
        // Idling after the click runs what the click handler posted, so callers see its effect at
        // once.
        a.findViewById(ResId.getResId("id", id)).performClick();
        idle();
    }

    /**
     * Submit does the local checks and, if they pass, sends the login request.
     */
    private static void login(Activity a, String name, String password) {
        edit(a, "rentadex_login_edit_user").setText(name);
        edit(a, "rentadex_login_edit_password").setText(password);
        click(a, "rentadex_login_btn_submit");
    }

    private static Fragment screen(Activity a) {
        // The activity and show both use the tag "flag" for the visible screen, so this returns
        // the current fragment.
        return a.getFragmentManager().findFragmentByTag("flag");
    }

    private static void show(Activity a, Fragment f) {
        // Fragment commits are asynchronous; idle applies the replace before the caller looks.
        a.getFragmentManager().beginTransaction().replace(R.id.rentadex_activity, f, "flag").commit();
        idle();
    }

    private static Fragment back(Activity a) {
        // onKeyDown must return true, meaning the activity handled back itself instead of letting
        // the default handling close it.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        return screen(a);
    }

    private List<String> savedNames() {
        List<String> names = new ArrayList<>();
        // Reads every row straight from SQLite with no selection, independent of the list HXUtil
        // keeps in memory.
        for (HXUserData d : new HXSQLiteHelper(host).queryData(null, null)) names.add(d.userName);
        return names;
    }

    private static ListView popupList() {
        // The latest popup shown by the application must be the saved-accounts ListView; anything
        // else fails with ClassCastException.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void result(Activity a, int resultCode, Intent data) {
        ShadowActivity s = shadowOf(a);
        // Delivers a result to the last activity started for result, standing in for the return
        // from Facebook or Google sign-in.
        s.receiveResult(s.getNextStartedActivityForResult().intent, resultCode, data);
    }

    @Test
    public void initReadsAppInfoAndSetsUpBillingOnce() throws Exception {
        init();
        assertEquals(Arrays.asList("sdk.gameportal.example"), HttpDns.getService(host, RentaDexManager.s_httpdnsAccount).getPreResolveHosts());
        assertEquals("1.0.1", HXUtil.s_versionName);
        assertEquals("googleplay release", HXUtil.s_tag1 + " " + HXUtil.s_tag4);
        assertFalse(HXUtil.s_deviceUuid.isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(IabBroadcastReceiver.ACTION)));
        RentaDexManager.init(host, "2002", "other", "billing-key", "other", false);
        assertEquals("1001 " + KEY, RentaDexManager.getAppId() + " " + RentaDexManager.getAppKey());
        String device = HXUtil.s_deviceUuid;
        Thread.sleep(5);
        setStatic(HXUtil.class, "s_instance", new HXUtil()); // the game starts again
        HXUtil.getInstance().init(host);
        assertEquals(device, HXUtil.s_deviceUuid);
    }

    @Test
    public void loginShowsPlatformButtonsOnlyAfterInit() {
        // Before init, login starts nothing and only logs, so a null callback is never touched.
        RentaDexManager.login(host, null);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(logged("not init sdk"));
        RentaDexActivity a = open();
        assertTrue(screen(a) instanceof MultiLoginViewFragment);
        // isShown checks the whole parent chain, so each button is really visible, not just set
        // visible.
        for (String id : new String[]{"rentadex_login_facebook_btn", "rentadex_login_google_btn", "rentadex_login_btn"})
            assertTrue(a.findViewById(ResId.getResId("id", id)).isShown());
    }

    @Test
    public void accountLoginSavesAccountAndCallsBack() throws Exception {
        // Mounted storage means a stray account file written there would be found by the last
        // check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RentaDexActivity a = open();
        register("player1", "secret1");
        click(a, "rentadex_login_btn");
        login(a, "player1", "secret1");
        assertTrue(waitFor(() -> !calls.isEmpty()));
        assertTrue(calls.get(0).matches(SESSION));
        assertTrue(a.isFinishing());
        // The stored password differs from the plain text and from a plain
        // HXEncryptDecrypt.encrypt of it, yet GetSrcPassword gets it back.
        HXUserData saved = new HXSQLiteHelper(host).queryData(null, null).get(0);
        assertEquals("player1", saved.userName);
        assertNotEquals("secret1", saved.password);
        assertEquals("secret1", saved.GetSrcPassword());
        assertNotEquals(saved.password, HXEncryptDecrypt.encrypt("secret1"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "biaogansdk").exists()); // kept private
    }

    /**
     * Two paths where a request must not answer normally: cancelled before it runs, and a server
     * that never replies.
     */
    @Test
    public void requestCancelledWhileQueuedGetsNoAnswerAndSilentServerTimesOut() throws Exception {
        init();
        HXUtil.HttpCallback answer = (type, code, body) -> calls.add(code + " " + body);
        Looper http = HXUtil.getInstance().getHttpHandler().getLooper();
        // Pausing the http looper keeps the request queued, so the cancel below lands before it is
        // sent.
        shadowOf(http).pause();
        HXUtil.httpGet(1, HXUtil.getLoginUrl(host, "player1", "secret1", "biaogan"), answer);
        HXHttpHandler.disconnect(answer); // the wait dialog's cancel
        shadowOf(http).unPause();
        // Both loopers are drained so a late answer would have shown up in calls.
        shadowOf(http).idle();
        idle();
        assertTrue(calls.isEmpty());

        // A backlog-1 socket that is never accepted takes the connection but never replies, so the
        // request waits for the SDK's own timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
            HXUtil.httpGet(1, HXUtil.getLoginUrl(host, "player1", "secret1", "biaogan"), answer);
            // Polls for up to 750 rounds of 20 ms; expected is code -1 with an empty body.
            for (int i = 0; i < 750 && calls.isEmpty(); i++) { // 15 s
                Thread.sleep(20);
                idle();
            }
        }
        assertEquals(Arrays.asList("-1 "), calls);
    }

    @Test
    public void accountLoginRefusesBadInputAndShowsServerErrors() throws Exception {
        RentaDexActivity a = open();
        register("player1", "secret1");
        click(a, "rentadex_login_btn");
        login(a, "abc", "secret1");
        assertEquals("Account must be at least 6 characters", toast());
        assertNull(ShadowDialog.getLatestDialog()); // the wait dialog comes with a request
        login(a, "nobody1", "secret1");
        awaitToast("Account does not exist");
        login(a, "player1", "wrong12");
        awaitToast("Wrong password");
        // Requests are now signed with a key the server does not share, so it answers with a sign
        // error.
        RentaDexManager.s_appKey = "badkey";
        login(a, "player1", "secret1");
        awaitToast("Other error sign error");
        assertTrue(calls.isEmpty());
    }

    @Test
    public void nameAndPasswordRules() {
        String long33 = "a123456789a123456789a123456789a12";
        assertFalse(HXUtil.checkName(host, "abcde"));
        assertEquals("Account must be at least 6 characters", toast());
        assertFalse(HXUtil.checkName(host, long33));
        assertEquals("Account must be at most 32 characters", toast());
        assertFalse(HXUtil.checkName(host, "abc def"));
        assertEquals("Account may hold only letters, digits and _", toast());
        assertTrue(HXUtil.checkName(host, "Ab_123") && HXUtil.checkName(host, long33.substring(1)));
        assertFalse(HXUtil.checkPassword(host, "12345"));
        assertEquals("Password must be at least 6 characters", toast());
        assertFalse(HXUtil.checkPassword(host, long33));
        assertEquals("Password must be at most 32 characters", toast());
        assertTrue(HXUtil.checkPassword(host, "p@ss w"));
    }

    @Test
    public void urlSignSortsByKeyAndSignsValuesWithAppKey() {
        RentaDexManager.s_appKey = KEY;
        // MD5("1 x" + "2" + "testkey")
        assertEquals("a=1+x&b=2&sign=96e1da2026ac30afd0cf3ececb33023b", HXUtil.getUrlSign(new String[]{"b", "2", "a", "1 x"}));
        // An odd-length array leaves a key without a value and yields "" instead of a partial
        // query.
        assertEquals("", HXUtil.getUrlSign(new String[]{"a", "1", "b"}));
    }

    @Test
    public void savedAccountsNewestFirstAtMostTen() {
        init();
        for (int i = 0; i < 11; i++)
            HXUtil.getInstance().saveUserData(host, "user" + i, "pw" + i, HXUtil.s_account_type_rentadex);
        List<HXUserData> list = HXUtil.getInstance().getUserDataList(host);
        assertEquals(10, list.size());
        assertEquals("user10 user1", list.get(0).userName + " " + list.get(9).userName);
        HXUtil.getInstance().saveUserData(host, "user3", "pw3", HXUtil.s_account_type_rentadex);
        assertEquals("user3", list.get(0).userName);
        HXUtil.getInstance().deleteUserData(host, "user5");
        assertEquals(9, list.size());
        List<String> names = savedNames();
        assertEquals(9, names.size());
        assertFalse(names.contains("user0") || names.contains("user5"));
    }

    @Test
    public void savedAccountsPopupFillsAndDeletes() {
        init();
        HXUtil.getInstance().saveUserData(host, "older1", "oldpw1", HXUtil.s_account_type_rentadex);
        HXUtil.getInstance().saveUserData(host, "newer1", "newpw1", HXUtil.s_account_type_rentadex);
        RentaDexActivity a = open();
        click(a, "rentadex_login_btn");
        assertEquals("newer1", edit(a, "rentadex_login_edit_user").getText().toString());
        click(a, "rentadex_login_layout_arrow");
        ListView list = popupList();
        // getView builds a fresh row view for the click; performItemClick only needs position 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        assertEquals("older1", edit(a, "rentadex_login_edit_user").getText().toString());
        assertEquals("oldpw1", edit(a, "rentadex_login_edit_password").getText().toString());
        click(a, "rentadex_login_layout_arrow");
        list = popupList();
        list.getAdapter().getView(0, null, list).findViewById(ResId.getResId("id", "rentadex_login_list_dele")).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Arrays.asList("older1"), savedNames());
    }

    @Test
    public void facebookLoginSendsTokenOrToastsCancelAndError() throws Exception {
        RentaDexActivity a = open();
        click(a, "rentadex_login_facebook_btn");
        result(a, Activity.RESULT_CANCELED, null);
        assertEquals("Facebook login cancelled", toast());
        click(a, "rentadex_login_facebook_btn");
        result(a, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "network"));
        assertEquals("Facebook login failed", toast());
        click(a, "rentadex_login_facebook_btn");
        result(a, Activity.RESULT_OK, LoginManager.resultIntentForTest("fb42", "fbtoken"));
        assertTrue(waitFor(() -> !calls.isEmpty()));
        assertTrue(calls.get(0).matches(SESSION));
        assertEquals(HXUtil.s_account_type_facebook, HXUserData.s_curAccountType);
        assertTrue(a.isFinishing());
    }

    @Test
    public void googleLoginSendsTokenAndCallsBack() throws Exception {
        RentaDexActivity a = open();
        click(a, "rentadex_login_google_btn");
        result(a, Activity.RESULT_OK, GoogleSignInApi.resultIntentForTest("g42", "gtoken", "g@mail.example", "Gee"));
        assertTrue(waitFor(() -> !calls.isEmpty()));
        assertTrue(calls.get(0).matches(SESSION));
        assertEquals(HXUtil.s_account_type_google, HXUserData.s_curAccountType);
        assertTrue(a.isFinishing());
    }

    @Test
    public void logoutEndsSessionPerAccountTypeAndCallsBack() throws Exception {
        RentaDexActivity a = open();
        register("player1", "secret1");
        click(a, "rentadex_login_btn");
        login(a, "player1", "secret1");
        assertTrue(waitFor(() -> !calls.isEmpty()));
        RentaDexManager.setLogoutCallback(() -> calls.add("logout"));
        RentaDexManager.logout(host);
        assertEquals("", HXUserData.s_curUserId + HXUserData.s_curAccountType);
        assertEquals(Arrays.asList("player1"), savedNames());
        assertFalse(new HXSQLiteHelper(host).queryData(null, null).get(0).isLogin);

        // The client is connected here, so the disconnect below is caused by the Google logout.
        assertTrue(HXUserData.mGoogleApiClient.isConnected());
        HXUserData.s_curAccountType = HXUtil.s_account_type_google;
        RentaDexManager.logout(host);
        assertFalse(HXUserData.mGoogleApiClient.isConnected());

        AccessToken.setCurrentAccessToken(new AccessToken("fbtoken", "fb42"));
        HXUserData.s_curAccountType = HXUtil.s_account_type_facebook;
        RentaDexManager.logout(host);
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(Arrays.asList("logout", "logout", "logout"), calls.subList(1, 4));
    }

    @Test
    public void payRefusesBadRequestsAndReportsPaidOrders() throws Exception {
        init();
        pay(0.99, "gems", "order-1");
        assertEquals("Please log in first", toast());
        HXUserData.s_curUserId = "10001";
        pay(0.001, "gems", "order-1");
        assertEquals("Amount must be more than 0", toast());
        pay(0.99, "", "order-1");
        pay(0.99, "gems", "");
        assertTrue(calls.isEmpty());

        pay(0.29, "gems", "order-1");
        assertEquals(0.29, HXUtil.s_payMoney, 0);
        assertEquals(Arrays.asList("-1 faile response is 1"), calls);
        IabHelper.setPaidForTest(true);
        pay(0.99, "gems", "order-1");
        assertTrue(waitFor(() -> calls.size() == 2));
        assertEquals("0 google pay success", calls.get(1));
        assertTrue(GooglePayUtil.getInstance().searchOrder().isEmpty());
        pay(0.99, "gems", "order-1"); // a second purchase under a paid order: the server refuses it
        assertTrue(waitFor(() -> calls.size() == 3));
        assertEquals("-1 google pay failed, php verify failed", calls.get(2));
    }

    @Test
    public void unreportedOrdersAreReportedAfterSetupAndOnBroadcast() throws Exception {
        init();
        HXUserData.s_curUserId = "10001";
        IabHelper.setPaidForTest(true);
        for (int i = 1; i <= 2; i++) {
            server.stop(); // the report fails, so the paid order stays saved
            ShadowLog.clear();
            pay(0.99, "gems", "order-" + i);
            assertTrue(waitFor(() -> logged("request connect fail")));
            assertEquals(1, GooglePayUtil.getInstance().searchOrder().size());
            serve(LocalServers.start(0, KEY));
            if (i == 1) {
                host.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
            } else { // the game starts again
                RentaDexManager.s_isInit = false;
                setStatic(GooglePayUtil.class, "instance", null);
                init();
            }
            assertTrue(waitFor(() -> GooglePayUtil.getInstance().searchOrder().isEmpty()));
        }
        assertEquals(Arrays.asList("0 google pay success", "0 google pay success"), calls);

        // With no purchase pending, request 1265 is answered true.
        assertTrue(RentaDexManager.onActivityResult(1265, Activity.RESULT_OK, null)); // nothing pending
        // Called without idling so the purchase is still pending when onActivityResult runs; that
        // call must answer false.
        RentaDexManager.pay(host, 0.99, "gems", "order-3", "http://pay.example/pay", "10001", (code, msg) -> calls.add(code + " " + msg));
        assertFalse(RentaDexManager.onActivityResult(1265, Activity.RESULT_OK, null));
        assertTrue(waitFor(() -> calls.size() == 3));
        // After onDestroy the billing helper is gone, so the next pay reports "-1 mhelper is
        // null".
        RentaDexManager.onDestroy();
        pay(0.99, "gems", "order-4");
        assertEquals(Arrays.asList("0 google pay success", "-1 mhelper is null"), calls.subList(2, 4));
    }

    @Test
    public void webPageShowsUrlAndReturnClosesActivity() {
        RentaDexActivity a = open();
        WebViewFragment.s_loadUrl = "http://pay.example/help";
        show(a, new WebViewFragment());
        LinearLayout page = (LinearLayout) screen(a).getView();
        assertEquals("http://pay.example/help", shadowOf((WebView) page.getChildAt(1)).getLastLoadedUrl());
        page.getChildAt(0).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backReturnsToLoginAndPayResultToasts() {
        RentaDexActivity a = open();
        click(a, "rentadex_login_btn");
        click(a, "rentadex_register_btn_submit");
        assertTrue(screen(a) instanceof RegisterViewFragment);
        assertTrue(back(a) instanceof LoginViewFragment);
        show(a, new ModifyPasswordViewFragment());
        assertTrue(back(a) instanceof LoginViewFragment);
        a.onActivityResult(1, 4128, new Intent().putExtra("respCode", "00"));
        assertEquals("Payment is being processed", toast());
        a.onActivityResult(1, 4128, new Intent().putExtra("respCode", "-1").putExtra("respMessage", "declined"));
        assertEquals("Payment failed: declined", toast());
        assertFalse(a.isFinishing());
        a.onActivityResult(1, 4128, new Intent().putExtra("respCode", "01"));
        assertEquals("Payment succeeded", toast());
        assertTrue(a.isFinishing());
    }
}
