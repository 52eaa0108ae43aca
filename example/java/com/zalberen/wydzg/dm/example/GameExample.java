/*
 * Drives a game-like host activity through the SDK start-up under Robolectric and saves the
 * resulting login screen as a PNG. GameActivity.onCreate starts the login, pay, expansion-download
 * and account parts, giving each a callback that prints through print. run() points HTTP and HTTPS
 * at LocalServers through proxy properties and creates the activity. It then plays Android's role:
 * it drains the activities and the service the game asked to start, builds each one, and lets the
 * main looper run between steps with idle(). A finally block undoes the proxy properties and stops
 * the servers, whether or not the run failed.
 */
package com.zalberen.wydzg.dm.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.rentadex.sdk.RentaDexActivity;
import com.rentadex.sdk.RentaDexManager;
import com.sydedex.account.config.HPAccountConfig;
import com.sydedex.account.info.HippoAccountInfo;
import com.sydedex.account.listener.HippoAccountSDKListener;
import com.sydedex.account.platform.HPAccountPlatform;
import com.sydedex.account.platform.HPAccountSDK;
import com.zalberen.wydzg.dm.app.Util;
import com.zalberen.wydzg.dm.obb.DownloadObbCallback;
import com.zalberen.wydzg.dm.obb.HXDownloaderActivity;
import com.zalberen.wydzg.dm.obb.HXDownloaderService;
import com.zalberen.wydzg.dm.obb.PlatformMgr;
import com.zalberen.wydzg.dm.pay.GooglePayUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import server.LocalServers;

/**
 * The example: GameActivity does the game's part (the Unity player activity, which is not here)
 * and no more: it starts each part as the game does, hands each its callback, prints each
 * callback as it arrives and forwards onActivityResult / onDestroy. run() hosts it under
 * Robolectric with the local servers, starts what it asks Android to start, and saves the screen
 * the player then sees, the SDK's login screen, as target/example-login.png. Nobody plays: what a
 * person would type or tap is left undone.
 *
 *   mvn -B test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GameExample {
    /**
     * run() starts LocalServers with this same key that GameActivity hands to
     * RentaDexManager.init, so both sides use one app key.
     */
    static final String APP_ID = "1001";
    static final String APP_KEY = "example-app-key";

    /**
     * Every line gets the [game] prefix, so the example's own output stands apart from SDK logging
     * in the test output.
     */
    static void print(String line) {
        System.out.println("[game] " + line);
    }

    /**
     * Static so Robolectric can build it from its class alone. The account field lives as long as
     * this activity, so its results can only arrive through this instance's onActivityResult.
     */
    public static class GameActivity extends Activity {
        final HPAccountSDK account = new HPAccountSDK();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Login set-up comes first: the logout callback and the login call follow init.
            // login() leads to the RentaDexActivity start that run() picks up in its first branch.
            RentaDexManager.init(this, APP_ID, APP_KEY, "", "rentadex.db", true);
            RentaDexManager.setLogoutCallback(() -> print("rentadex logout"));
            RentaDexManager.login(this, (flag, msg, data) ->
                    print("rentadex login " + flag + " " + msg + ", user " + data.userId + ", session " + data.sessionId));

            Util.payInit(this, "");

            // Game data goes under filesDir/game. Any HXDownloaderActivity start that follows is
            // handled by run()'s second branch.
            PlatformMgr.getInstance().Init(this, new File(getFilesDir(), "game").getPath(), new DownloadObbCallback() {
                public void onDownloadSuccess() { print("download success"); }
                public void onDownloadfailed() { print("download failed"); }
            });

            // The listener is set before init and signInAnonymously, so the guest sign-in result
            // already has a listener to reach.
            account.setListener(new HippoAccountSDKListener() {
                public void onSignInAccountSuccess(HippoAccountInfo info, HPAccountPlatform platform) {
                    print("account sign-in " + platform + ": " + info.getUserId());
                }
                public void onSignInAccountFailure(int code, String message) {
                    print("account sign-in failed " + code + " " + message);
                }
                public void onSignInAnonymouslySuccess(HippoAccountInfo info, HPAccountPlatform platform) {
                    print("account guest: " + info.getUserId() + ", anonymous " + info.isAnonymous());
                }
                public void onSignInAnonymouslyFailure(int code, String message) {
                    print("account guest failed " + code + " " + message);
                }
            });
            // Google and Facebook are the platforms offered, and true is passed as the config's
            // autoMergeAnonymousUser.
            account.init(this, new HPAccountConfig(Arrays.asList(HPAccountPlatform.Google, HPAccountPlatform.Facebook), true));
            // a guest account until the player links one
            account.signInAnonymously();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Every result goes to all three parts in turn, whatever its request code.
            RentaDexManager.onActivityResult(requestCode, resultCode, data);
            GooglePayUtil.getInstance().onActivityResult(requestCode, resultCode, data);
            account.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        protected void onDestroy() {
            // The login and pay parts are shut down while the activity is still alive, before
            // super.onDestroy.
            RentaDexManager.onDestroy();
            GooglePayUtil.getInstance().onDestroy();
            super.onDestroy();
        }
    }

    @Test
    public void run() throws Exception {
        // Port 0 is passed on to LocalServers; the ports actually in use come back from port() and
        // tlsProxyPort().
        LocalServers servers = LocalServers.start(0, APP_KEY);
        // Plain HTTP goes to the servers' main port and HTTPS to a separate TLS proxy port, so
        // requests made through the default proxy settings reach the local servers instead of the
        // network.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servers.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(servers.tlsProxyPort()));
        // The local servers' TLS context becomes the default socket factory for
        // HttpsURLConnection, so connections through the TLS proxy accept its certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(LocalServers.tls().getSocketFactory());
        try {
            // setup() runs create, start, post-create and resume, so onCreate has already started
            // every part when it returns.
            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
            idle();

            // Android's part: start the screens the game asked for, and the download service.
            Activity login = null;
            // Drains the queue of started activities one intent at a time. Intents for any other
            // class are taken off and ignored.
            for (Intent intent; (intent = shadowOf(game.get()).getNextStartedActivity()) != null; ) {
                if (intent.getComponent().getClassName().equals(RentaDexActivity.class.getName())) {
                    // The login activity is fully set up with the game's intent, so its screen is
                    // laid out for the capture below.
                    login = Robolectric.buildActivity(RentaDexActivity.class, intent).setup().get();
                } else if (intent.getComponent().getClassName().equals(HXDownloaderActivity.class.getName())) {
                    // The activity is only created here. Any service start waiting at this point
                    // is run and registered for binding before start() and resume() are called.
                    ActivityController<HXDownloaderActivity> download = Robolectric.buildActivity(HXDownloaderActivity.class, intent).create();
                    Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                    if (start != null) {
                        // startCommand(0, 1) passes flags 0 and start id 1, the values a first
                        // start of a service would get.
                        HXDownloaderService service = Robolectric.buildService(HXDownloaderService.class, start).create().startCommand(0, 1).get();
                        // Robolectric binds nothing by itself. This line makes a bindService for
                        // HXDownloaderService hand back the binder from the service's own onBind.
                        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                                new ComponentName(RuntimeEnvironment.getApplication(), HXDownloaderService.class), service.onBind(start));
                    }
                    download.start().resume();
                }
                // Lets each newly built screen finish its posted work before the next intent is
                // read, so any starts it triggers join the queue.
                idle();
            }
            // The latest alert dialog, if it is still showing, is printed and left unanswered.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                print("download screen asks: " + shadowOf(dialog).getMessage());
            }

            // Captures the login activity's whole window. Its size comes from the w360dp-h640dp
            // qualifiers on the class.
            View screen = login.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The file goes to the buildDirectory system property when that is set, otherwise to
            // target relative to the working directory.
            File png = new File(System.getProperty("buildDirectory", "target"), "example-login.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            print("login screen saved as " + png.getAbsolutePath());
            // Takes the game activity through pause, stop and destroy, so its onDestroy shuts the
            // parts down before the finally block stops the servers.
            game.pause().stop().destroy();
        } finally {
            // Cleared whether or not the run failed, so later tests in the same JVM find no proxy
            // left behind.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            servers.stop();
        }
    }

    /**
     * Ten rounds of draining the main looper with 50 ms of real sleep after each, about half a
     * second in all. This gives replies from background threads time to be posted and then run.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
