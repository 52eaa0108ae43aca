/*
 * Walks the login SDK's account screens end to end. Each test registers a new user, then binds a
 * mailbox or changes a password with a mailed code or the old password, checking every answer by
 * the toast it shows. setUp routes HTTP and HTTPS to LocalServers, resets the SDK's static state,
 * starts RentaDexActivity through RentaDexManager.login and clicks past the first screen. The
 * helpers find views by resource name, click, wait for a toast and press Back. Mailed codes are
 * read back from the servers with lastCode.
 */
package com.rentadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.rentadex.sdk.Util.HXUserData;
import com.rentadex.sdk.Util.HXUtil;
import com.rentadex.sdk.Util.ResId;
import com.rentadex.sdk.fragment.LoginViewFragment;
import com.rentadex.sdk.fragment.ModifyPasswordViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import server.LocalServers;

/** Register, bind mailbox, change password by mail code / with the old one, and Back. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private LocalServers server;
	private Activity act;

	@Before
	public void setUp() throws Exception {
		// key123 is also the app key given to init below, so the servers and the SDK use one key.
		server = LocalServers.start(0, "key123");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + server.tlsProxyPort());
		HttpsURLConnection.setDefaultSSLSocketFactory(LocalServers.tls().getSocketFactory());
		// The SDK's static state outlives a test in the same JVM. Clearing s_isInit lets init run
		// again, and zeroing the send time removes any code countdown. Nulling the cached user
		// list through reflection keeps an earlier test's list out of this one.
		RentaDexManager.s_isInit = false;
		HXUserData.s_curSendVertifyCodeTime = 0;
		Field list = HXUtil.class.getDeclaredField("m_userDataList");
		list.setAccessible(true);
		list.set(HXUtil.getInstance(), null);
		// A plain activity hosts the SDK. login with a null callback starts RentaDexActivity, and
		// its intent is taken from the host's queue of started activities.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		RentaDexManager.init(host, "app1", "key123", "payKey", "rdx.db", true);
		RentaDexManager.login(host, null);
		act = Robolectric.buildActivity(RentaDexActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		// Every test starts from the screen this button opens.
		click("rentadex_login_btn");
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		server.stop();
	}

	private TextView v(String id) {
		// Views are found by resource name through ResId, so Buttons and EditTexts come back typed
		// as TextView.
		return (TextView) act.findViewById(ResId.getResId("id", id));
	}

	private void set(String id, String text) {
		v(id).setText(text);
	}

	private void click(String id) {
		// A disabled view fails the test here instead of silently ignoring the click.
		assertTrue(v(id).isEnabled());
		v(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks and waits (bounded) for the toast that answers the click. */
	private String tap(String id) throws InterruptedException {
		// Waits for the toast count to rise, up to 250 × 20 ms = 5 s. On timeout the latest toast,
		// possibly an older one, is returned, so the caller's assertion fails on the wrong text.
		int shown = ShadowToast.shownToastCount();
		click(id);
		for (int i = 0; i < 250 && ShadowToast.shownToastCount() == shown; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private Fragment screen() {
		// Screens are swapped into the activity under the tag "flag", so this returns the fragment
		// currently shown.
		return act.getFragmentManager().findFragmentByTag("flag");
	}

	private String s(int id) {
		return act.getString(id);
	}

	private void register(String name, String pwd) throws InterruptedException {
		// Opens the registration screen from the login screen, fills it in and expects the success
		// toast, so the name must not be registered yet.
		click("rentadex_register_btn_submit");
		set("rentadex_register_edit_user", name);
		set("rentadex_register_edit_password", pwd);
		assertEquals(s(R.string.rentadex_regview_regSuccess), tap("rentadex_register_btn_register"));
	}

	private void back() {
		// onKeyDown must report the Back key as handled; the looper then runs the screen change.
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registerSavesAccountAndReturnsToLogin() throws Exception {
		// After registering, the login screen is prefilled and the stored password reads back as
		// the original text.
		register("player05", "secret5");
		assertTrue(screen() instanceof LoginViewFragment);
		assertEquals("player05", v("rentadex_login_edit_user").getText().toString());
		assertEquals("secret5", v("rentadex_login_edit_password").getText().toString());
		assertEquals("secret5", HXUtil.getInstance().getUserData(act, "player05").GetSrcPassword());

		click("rentadex_register_btn_submit");
		set("rentadex_register_edit_user", "player05");
		set("rentadex_register_edit_password", "other55");
		// A second registration under the same name is refused.
		assertEquals(s(R.string.rentadex_regview_accountAlreadyExist), tap("rentadex_register_btn_register"));
		back();
		assertTrue(screen() instanceof LoginViewFragment);
	}

	@Test
	public void bindMailboxWithMailedCode() throws Exception {
		register("player06", "secret6");
		click("rentadex_login_text_bind_mailbox");
		set("rentadex_login_edit_user", "player06");
		set("rentadex_login_edit_mailbox", "p6@mail.example");
		set("rentadex_bind_edit_password", "wrong66");
		// A wrong password still disables the code button for the resend countdown. It is enabled
		// again with its hint text after 121 s of looper time.
		assertEquals(s(R.string.rentadex_telephone_passwordwrong), tap("rentadex_login_btn_code"));
		Button code = (Button) v("rentadex_login_btn_code");
		assertFalse(code.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertTrue(code.isEnabled());
		assertEquals(s(R.string.rentadex_send_vertify_code_hint), code.getText().toString());

		set("rentadex_bind_edit_password", "secret6");
		// With the right password the code is sent. Leaving and reopening the screen keeps the
		// countdown: the button comes back disabled with the resend-after text.
		assertEquals(s(R.string.rentadex_telephone_sendsuccess), tap("rentadex_login_btn_code"));
		click("rentadex_login_btn_rtn_login");
		click("rentadex_login_text_bind_mailbox");
		assertFalse(v("rentadex_login_btn_code").isEnabled());
		assertTrue(v("rentadex_login_btn_code").getText().toString().endsWith(s(R.string.rentadex_telephone_aftersecondresend)));

		set("rentadex_login_edit_user", "player06");
		set("rentadex_login_edit_mailbox", "p6@mail.example");
		set("rentadex_bind_edit_password", "wrong66");
		set("rentadex_login_edit_input_mailbox", server.lastCode("player06"));
		// The mailed code with a wrong password gives passworderror, and the right password with a
		// wrong code gives yzmtimeover. Only with both right is the mailbox bound and the login
		// screen shown again.
		assertEquals(s(R.string.rentadex_telephone_passworderror), tap("rentadex_login_btn_bind"));
		set("rentadex_bind_edit_password", "secret6");
		set("rentadex_login_edit_input_mailbox", "12345");
		assertEquals(s(R.string.rentadex_telephone_yzmtimeover), tap("rentadex_login_btn_bind"));
		set("rentadex_login_edit_input_mailbox", server.lastCode("player06"));
		assertEquals(s(R.string.rentadex_telephone_bindsuccess), tap("rentadex_login_btn_bind"));
		assertTrue(screen() instanceof LoginViewFragment);
	}

	@Test
	public void changePasswordByMailCode() throws Exception {
		// Binds a mailbox first, with the same steps as the bind test.
		register("player07", "secret7");
		click("rentadex_login_text_bind_mailbox");
		set("rentadex_login_edit_user", "player07");
		set("rentadex_login_edit_mailbox", "p7@mail.example");
		set("rentadex_bind_edit_password", "secret7");
		tap("rentadex_login_btn_code");
		set("rentadex_login_edit_input_mailbox", server.lastCode("player07"));
		assertEquals(s(R.string.rentadex_telephone_bindsuccess), tap("rentadex_login_btn_bind"));
		HXUserData.s_curSendVertifyCodeTime = 0; // the bind countdown (wall clock) has run out

		click("rentadex_login_text_modify_password");
		set("rentadex_login_edit_user", "player07");
		set("rentadex_bind_edit_password", "newpass7");
		// The code is sent for the new password entered. A wrong code gives originPwError, and the
		// mailed one completes the change.
		assertEquals(s(R.string.rentadex_telephone_sendsuccess), tap("rentadex_login_btn_code"));
		set("rentadex_login_edit_input_mailbox", "12345");
		assertEquals(s(R.string.rentadex_modifypw_originPwError), tap("rentadex_login_btn_bind"));
		set("rentadex_login_edit_input_mailbox", server.lastCode("player07"));
		assertEquals(s(R.string.rentadex_modifypw_changepwsuccess), tap("rentadex_login_btn_bind"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // countdown ticks after leaving the screen
		assertTrue(screen() instanceof LoginViewFragment);
		// The login screen then shows the new password, and the stored copy has been updated too.
		assertEquals("newpass7", v("rentadex_login_edit_password").getText().toString());
		assertEquals("newpass7", HXUtil.getInstance().getUserData(act, "player07").GetSrcPassword());
	}

	@Test
	public void modifyPasswordWithOldOne() throws Exception {
		register("player08", "secret8");
		// Opens the change-with-old-password screen directly, under the tag screen() looks for,
		// and lets the transaction run.
		Runnable show = () -> {
			act.getFragmentManager().beginTransaction().replace(ResId.getResId("id", "rentadex_activity"), new ModifyPasswordViewFragment(), "flag").commit();
			shadowOf(Looper.getMainLooper()).idle();
		};
		show.run();
		// Back from this screen leads to the login screen.
		back();
		assertTrue(screen() instanceof LoginViewFragment);

		show.run();
		// The user field comes prefilled with the last registered user.
		assertEquals("player08", v("rentadex_modify_edit_user").getText().toString());
		set("rentadex_edit_vertify_code", "secret8");
		// On this screen rentadex_edit_vertify_code takes the new password. Equal to the
		// registered one, it is refused while the old-password field is still empty.
		assertEquals(s(R.string.rentadex_modifypw_newPassCannotbeOldPass), tap("rentadex_modify_btn_submit"));
		set("rentadex_edit_vertify_code", "newpass8");
		set("rentadex_modify_edit_old_password", "wrong88");
		assertEquals(s(R.string.rentadex_modifypw_originPwError), tap("rentadex_modify_btn_submit"));
		set("rentadex_modify_edit_user", "nobody88");
		// With an unknown user the answer is accountNotExist, even though the old password is
		// still wrong.
		assertEquals(s(R.string.rentadex_modifypw_accountNotExist), tap("rentadex_modify_btn_submit"));
		set("rentadex_modify_edit_user", "player08");
		set("rentadex_modify_edit_old_password", "secret8");
		assertEquals(s(R.string.rentadex_modifypw_changepwsuccess), tap("rentadex_modify_btn_submit"));
		assertTrue(screen() instanceof LoginViewFragment);
		// The stored password now reads back as the new one.
		assertEquals("newpass8", HXUtil.getInstance().getUserData(act, "player08").GetSrcPassword());
	}
}
