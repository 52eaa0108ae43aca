/*
 * Robolectric tests of Util.pay against a LocalServers instance, which receives the pay reports
 * because proxyTo points the http.proxyHost and http.proxyPort system properties at it. setUp
 * resets Util.m_isInit so that payInit runs again for each new activity. Every callback code is
 * appended to results as text, so the assertions compare strings such as "[0, -1]".
 * IabHelper.setPaidForTest decides whether a purchase counts as paid. tearDown turns that off,
 * stops the server and drops the proxy host, so none of this carries into the next test.
 */
package com.zalberen.wydzg.dm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zalberen.wydzg.dm.app.Util;
import com.zalberen.wydzg.dm.pay.GooglePayUtil;
import com.zalberen.wydzg.dm.pay.IabHelper;
import com.zalberen.wydzg.dm.pay.PayCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.LocalServers;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * No request needs this host to resolve: the tests rely on the proxy set by proxyTo to carry
     * it to the local server.
     */
    private static final String PAY_URL = "http://pay.example/google/pay";
    private LocalServers server;
    private Activity activity;
    private final List<String> results = new ArrayList<>();
    /**
     * Only the code is kept and the message is dropped; it is turned into text so the list prints
     * as "[0]".
     */
    private final PayCallback callback = (code, msg) -> results.add("" + code);

    @Before
    public void setUp() throws Exception {
        // The port actually in use is read back through server.port() to set up the proxy.
        server = LocalServers.start(0, "appKey");
        proxyTo(server.port());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.m_isInit = false; // one init per process; each test has a new activity
        Util.payInit(activity, "");
        // Runs whatever payInit posted to the main looper before any test starts paying.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        IabHelper.setPaidForTest(false);
        server.stop();
        // Only the host is cleared; a leftover http.proxyPort has no effect without a host.
        System.clearProperty("http.proxyHost");
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    /** Runs the main looper until the pay callback has been called n times (reports go over HTTP). */
    private void await(int n) throws InterruptedException {
        // Gives up without failing after 200 rounds of about 25 ms, roughly five seconds, so a
        // missing callback shows up in the assertion that follows.
        for (int i = 0; i < 200 && results.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void paidOrder_reportedAndDeleted_serverRefusalFails() throws Exception {
        IabHelper.setPaidForTest(true);
        Util.pay(activity, 6.0, "gem_60", "order-1", PAY_URL, callback);
        await(1);
        assertEquals("[0]", results.toString());
        assertTrue(GooglePayUtil.getInstance().searchOrder().isEmpty());

        Util.pay(activity, 6.0, "gem_60", "order-1", PAY_URL, callback); // order paid already: server ret 1
        await(2);
        assertEquals("[0, -1]", results.toString());
    }

    @Test
    public void refusedPays() throws Exception {
        Util.pay(activity, 6.0, "gem_60", "order-1", PAY_URL, callback); // unpaid
        Util.pay(activity, 0.009, "gem_60", "order-2", PAY_URL, callback);
        Util.pay(activity, 6.0, "", "order-3", PAY_URL, callback);
        Util.pay(activity, 6.0, "gem_60", "", PAY_URL, callback);
        // Four calls, yet exactly one code, -1, is expected. The latest toast must be the
        // money-must-be-more-than-zero one; 0.009 is below one cent, so cut to cents it becomes
        // 0.00.
        await(1);
        assertEquals("[-1]", results.toString());
        assertEquals(activity.getString(R.string.rentadex_pay_moneymustbemorethanzero), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amountTruncatedToCents() {
        Util.pay(activity, 0.29, "gem_3", "order-1", PAY_URL, callback);
        assertEquals(0.29, Util.s_payMoney, 0);
        Util.pay(activity, 9.999, "gem_100", "order-2", PAY_URL, callback);
        // A delta of 0 demands exact double equality, and 9.999 giving 9.99 rather than 10.0 shows
        // the amount is cut, not rounded.
        assertEquals(9.99, Util.s_payMoney, 0);
    }

    @Test
    public void unreportedOrder_reportedAgainOnPurchasesUpdated() throws Exception {
        IabHelper.setPaidForTest(true);
        proxyTo(1); // pay server unreachable: the report fails, the order stays saved
        Util.pay(activity, 6.0, "gem_60", "order-1", PAY_URL, callback);
        // A fixed wait of about one second (40 rounds of 25 ms) is used instead of await, because
        // no callback is expected while the server is unreachable.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(1, GooglePayUtil.getInstance().searchOrder().size());
        assertTrue(results.isEmpty());

        proxyTo(server.port());
        // This broadcast action is what gets the saved order reported again; the test then expects
        // code 0 and an empty saved-order list.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        await(1);
        assertEquals("[0]", results.toString());
        assertTrue(GooglePayUtil.getInstance().searchOrder().isEmpty());
    }
}
