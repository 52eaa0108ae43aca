/*
 * Robolectric tests for HPAccountSDK, set up with Google and Facebook and an autoMerge flag. They
 * cover sign-in through a picker started for result, anonymous sign-in, sign-out and event
 * logging. setUp signs out of the process-wide FirebaseAuth so no user carries over, and installs
 * a listener that writes each callback into calls as a string. AuthUI.pickerSignIn signs a user in
 * before onActivityResult is fed a result; asynchronous work completes when the main looper is
 * idled. Tracker output is read from ShadowLog under the tag "hippo_sdk".
 */
package com.sydedex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.sydedex.account.config.HPAccountConfig;
import com.sydedex.account.info.HippoAccountInfo;
import com.sydedex.account.listener.HPMainActivityLifecycleCallbacks;
import com.sydedex.account.listener.HippoAccountSDKListener;
import com.sydedex.account.platform.HPAccountPlatform;
import com.sydedex.account.platform.HPAccountSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sdk.common.util.log.SdkLog;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HPAccountSDKTest {
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private HPAccountSDK sdk;

    @Before
    public void setUp() {
        // logged() finds tracker lines only when SdkLog writes them.
        SdkLog.enabled = true;
        FirebaseAuth.getInstance().signOut();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new HPAccountSDK();
        // Each callback records its kind and key fields, so one list shows both outcome and order.
        sdk.setListener(new HippoAccountSDKListener() {
            public void onSignInAccountSuccess(HippoAccountInfo info, HPAccountPlatform platform) {
                calls.add("ok " + platform + " " + info.getUserId() + " " + info.getDisplayName());
            }

            public void onSignInAccountFailure(int code, String message) {
                calls.add("fail " + code + " " + message);
            }

            public void onSignInAnonymouslySuccess(HippoAccountInfo info, HPAccountPlatform platform) {
                calls.add("anon " + info.isAnonymous() + " " + info.getUserId());
            }

            public void onSignInAnonymouslyFailure(int code, String message) {
                calls.add("anonfail " + code);
            }
        });
    }

    private void init(boolean autoMerge) {
        // Providers are given in the order Google, Facebook; tests rely on that order.
        sdk.init(activity, new HPAccountConfig(Arrays.asList(HPAccountPlatform.Google, HPAccountPlatform.Facebook), autoMerge));
    }

    private boolean logged(String text) {
        // Only entries under "hippo_sdk" count; other tags are ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("hippo_sdk")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initBuildsProvidersAndTracks() {
        init(true);
        assertEquals(2, sdk.providers.size());
        assertEquals("facebook.com", sdk.providers.get(1).getProviderId());
        assertTrue(sdk.autoMergeAnonymousUser);
        assertNotNull(HPMainActivityLifecycleCallbacks.instance);
        assertTrue(logged("event: hippo_account_sdk_init"));
    }

    @Test
    public void showLoginStartsPickerAndUpgradesAnonymousUser() {
        init(true);
        sdk.showLogin();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        assertEquals(Arrays.asList("google.com", "facebook.com"), started.intent.getStringArrayListExtra("providers"));
        assertEquals(R.style.loginTheme, started.intent.getIntExtra("theme", 0));
        assertFalse(started.intent.getBooleanExtra("anonymous_upgrade", true));

        sdk.signInAnonymously();
        shadowOf(Looper.getMainLooper()).idle();
        sdk.showLogin();
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getBooleanExtra("anonymous_upgrade", false));

        sdk = new HPAccountSDK(); // app restarted, the anonymous user still signed in
        init(true);
        sdk.showLogin();
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getBooleanExtra("anonymous_upgrade", false));
    }

    @Test
    public void signInResultReachesListener() {
        init(false);
        AuthUI.pickerSignIn("u1", "Ann", "ann@mail.example", "google.com");
        sdk.onActivityResult(9001, Activity.RESULT_OK, new Intent());
        sdk.onActivityResult(9001, Activity.RESULT_CANCELED, IdpResponse.getErrorIntent(1, "no network", "facebook.com"));
        sdk.onActivityResult(9001, Activity.RESULT_CANCELED, new Intent());
        sdk.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("ok Google u1 Ann", "fail 1101 no network",
                "fail 1100 unknown error.", "fail 1100 unknown error."), calls);
        assertFalse(sdk.accountInfo.isAnonymous());
    }

    @Test
    public void accountInfoOnlyForSignedInUser() {
        assertNull(sdk.getAccountInfo());
        init(false);
        assertNull(sdk.getAccountInfo());
        AuthUI.pickerSignIn("u2", "Bo", "bo@mail.example", "facebook.com");
        HippoAccountInfo info = sdk.getAccountInfo();
        assertEquals("u2", info.getUserId());
        assertEquals("bo@mail.example", info.getEmail());
    }

    @Test
    public void signInAnonymouslyShowsDialogUntilSignedIn() {
        init(false);
        sdk.signInAnonymously();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("anon true " + FirebaseAuth.getInstance().getCurrentUser().getUid()), calls);
    }

    @Test
    public void signOutReportsAndForgetsUser() {
        init(false);
        AuthUI.pickerSignIn("u3", "Cy", "cy@mail.example", "google.com");
        sdk.signOut(success -> calls.add("signout " + success));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("signout true"), calls);
        assertNull(sdk.getAccountInfo());
    }

    @Test
    public void logEventReachesTracker() {
        init(false);
        sdk.logEvent("level_up", Collections.singletonMap("level", "3"));
        sdk.logEvent("quit");
        assertTrue(logged("event: level_up {level=3}"));
        assertTrue(logged("event: quit null"));
    }
}
