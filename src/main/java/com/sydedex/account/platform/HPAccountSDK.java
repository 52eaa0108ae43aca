/*
 * Implements account sign-in on Firebase Authentication and FirebaseUI. init stores the context,
 * which must be an Activity, and builds the Google and Facebook providers named in the config. It
 * also starts event tracking and registers lifecycle callbacks on the current Application.
 * showLogin opens the FirebaseUI picker with request code 9001; the host must forward
 * onActivityResult so the result fills the shared accountInfo and reaches the listener.
 * signInAnonymously shows a dialog while Firebase signs in anonymously; signOut reports to its own
 * listener. Most steps log an analytics event through eventTracker.
 */
package com.sydedex.account.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.firebase.ui.auth.AuthMethodPickerLayout;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.util.GoogleApiUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.sydedex.account.R;
import com.sydedex.account.config.HPAccountConfig;
import com.sydedex.account.info.HippoAccountInfo;
import com.sydedex.account.listener.HPMainActivityLifecycleCallbacks;
import com.sydedex.account.listener.HippoAccountSDKListener;
import com.sydedex.account.listener.HippoSignOutListener;
import com.sydedex.account.platform.base.AccountBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdk.common.util.analytics.EventTracker;
import sdk.common.util.log.SdkLog;

public class HPAccountSDK extends AccountBase {
    public Context context;
    public Activity activity;
    public FirebaseAuth firebaseAuth;
    public List<AuthUI.IdpConfig> providers;
    public HippoAccountSDKListener listener;
    /**
     * A single instance that getAccountInfo, onActivityResult and anonymous sign-in each
     * overwrite, so a caller holding it sees later updates.
     */
    public HippoAccountInfo accountInfo;
    /**
     * When true and the current user is anonymous, showLogin asks FirebaseUI to upgrade that
     * anonymous account.
     */
    public boolean autoMergeAnonymousUser;

    public EventTracker eventTracker;
    @Override
    public void init(final Context context, HPAccountConfig config){

        SdkLog.info("hippoAccountSDK init config: " + config);
        // A null config returns before any field is set, so firebaseAuth stays null and
        // getAccountInfo reports the SDK as not initialised.
        if(config == null){
            return;
        }
        this.context = context;
        // The cast throws ClassCastException if context is not an Activity; showLogin needs the
        // Activity for runOnUiThread and startActivityForResult.
        this.activity = (Activity) context;
        eventTracker = EventTracker.getInstance();
        this.autoMergeAnonymousUser = config.getAutoMergeAnonymousUser();
        providers = new ArrayList<>();
        // Each matching entry adds one provider, so a duplicate entry adds the same provider
        // twice; entries other than Google and Facebook add nothing.
        for (int i=0; i < config.getPlatforms().size(); i++){
            if(config.getPlatforms().get(i).equals(HPAccountPlatform.Google)){
                providers.add(
                        new AuthUI.IdpConfig.GoogleBuilder().build());
            }
            if(config.getPlatforms().get(i).equals(HPAccountPlatform.Facebook)){
                providers.add(
                        new AuthUI.IdpConfig.FacebookBuilder().build());
            }
        }

        firebaseAuth = FirebaseAuth.getInstance();

        eventTracker.init(context);
        eventTracker.logEvent("hippo_account_sdk_init", null);

        // Created once per init; later sign-ins fill this same object.
        accountInfo = new HippoAccountInfo();

        // 先用ActivityThread取Application，失败时再用AppGlobals
        Application currentApplication = null;

        // Both lookups use reflection on framework classes. If both fail, currentApplication stays
        // null and is still passed to the lifecycle callbacks.
        try {
            currentApplication = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e1) {
            e1.printStackTrace();
            try{
                currentApplication = (Application) Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        HPMainActivityLifecycleCallbacks.init(currentApplication, config);
        // init fails with IllegalStateException if the lifecycle callbacks still have no static
        // instance after their init.
        if (HPMainActivityLifecycleCallbacks.instance == null) {
            throw new IllegalStateException("Foreground is not initialised - invoke at least once with parameterised init/get");
        }

        SdkLog.info("Account init success.");

    }

    @Override
    public void showLogin(){
        // Turns off credential auto sign-in through the Credentials API before the picker opens.
        GoogleApiUtils.getCredentialsClient(context).disableAutoSignIn();

        // Building the intent and starting the activity run on the UI thread, so showLogin can be
        // called from any thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Maps FirebaseUI's Google and Facebook buttons to views in the custom login
                // layout.
                AuthMethodPickerLayout customLayout = new AuthMethodPickerLayout
                        .Builder(R.layout.accountlogin)
                        .setGoogleButtonId(R.id.loginGoogle)
                        .setFacebookButtonId(R.id.loginFacebook)
                        .build();

                Intent intent = null;
                // Upgrading the anonymous account happens only when the signed-in user is
                // anonymous and the config allows merging.
                FirebaseUser currentUser = firebaseAuth.getCurrentUser();
                if(currentUser != null && currentUser.isAnonymous() && HPAccountSDK.this.autoMergeAnonymousUser){
                    AuthUI.SignInIntentBuilder signInIntentBuilder  = AuthUI.getInstance()
                            .createSignInIntentBuilder().enableAnonymousUsersAutoUpgrade();
                    intent = signInIntentBuilder.setAuthMethodPickerLayout(customLayout).setAvailableProviders(providers).setTheme(R.style.loginTheme).build();

                }else{
                    intent = AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setAuthMethodPickerLayout(customLayout)
                            .setAvailableProviders(providers).setTheme(R.style.loginTheme)
                            .build();

                }
                eventTracker.logEvent("hippo_account_try_show_login_view", null);
                // onActivityResult handles only this request code. The event before and the event
                // after mark the attempt and the launch.
                activity.startActivityForResult(intent, 9001);
                eventTracker.logEvent("hippo_account_show_login_view", null);
            }
        });
    }

    @Override
    public HippoAccountInfo getAccountInfo() {
        // firebaseAuth is set only by init, so null here means init has not run with a non-null
        // config.
        if(firebaseAuth == null){
            SdkLog.info("Please initialize the user sdk first");
            return null;
        }
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        if(currentUser != null){
            SdkLog.info( "User signed in.");
            eventTracker.logEvent("hippo_account_user_had_signin", null);

            // Copies the current Firebase user into the shared accountInfo on every call.
            accountInfo.setDisplayName(currentUser.getDisplayName());
            accountInfo.setUserId(currentUser.getUid());
            accountInfo.setEmail(currentUser.getEmail());
            // No photo is stored as an empty string.
            accountInfo.setPhotoUrl(currentUser.getPhotoUrl() == null ? "" : currentUser.getPhotoUrl().toString());
            accountInfo.setIsAnonymous(currentUser.isAnonymous());

            return accountInfo;
        }else{
            SdkLog.info("User has not signed in.");
            eventTracker.logEvent("hippo_account_user_not_signin", null);

            return null;
        }
    }


    @Override
    public void setListener(HippoAccountSDKListener listener) {
        this.listener = listener;
    }

    @Override
    public void signOut(final HippoSignOutListener listener) {
        // Completion arrives asynchronously; the analytics event and the listener both get the
        // task's success flag.
        AuthUI.getInstance().signOut(context).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if(task == null){
                    return;
                }
                if(task.isSuccessful()){
                    eventTracker.logEvent("hippo_account_signout_success", null);
                }else{
                    eventTracker.logEvent("hippo_account_signout_fail", null);
                }
                SdkLog.info("signOut SuccessFull: " + task.isSuccessful());
                if(listener != null){
                    listener.onSignOut(task.isSuccessful());
                }
            }
        });
    }

    @Override
    public void logEvent(String eventName, Map<String, String> params) {
        eventTracker.logEvent(eventName, params);
    }

    @Override
    public void logEvent(String eventName) {
        eventTracker.logEvent(eventName, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkLog.debug("showLoginView resultCode: " + resultCode + ", data: " + data);

        // Only the request code used by showLogin is handled; results with other codes are
        // ignored.
        if (requestCode == 9001) {

            if (resultCode == Activity.RESULT_OK) {
                // The user is read from the Firebase singleton, not from the result intent.
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                SdkLog.debug(
                        "showLoginView success. user: "
                                + user
                                + ", userName: "
                                + user.getDisplayName()
                                + ", userEmail: "
                                + user.getEmail()
                                + ", userPhoneNumber: "
                                + user.getPhoneNumber()
                                + ", userUid: "
                                + user.getUid()
                                + ", userPhotoUrl(): "
                                + user.getPhotoUrl()
                                + ", isAnonymous(): "
                                + user.isAnonymous());

                // One map serves both provider checks. A user linked to both Google and Facebook
                // gets two success events and two listener calls, and the second overwrites the
                // platform value.
                Map<String, String> params = new HashMap();
                accountInfo.setDisplayName(user.getDisplayName());
                accountInfo.setUserId(user.getUid());
                accountInfo.setEmail(user.getEmail());
                // Unlike getAccountInfo, a missing photo here leaves the previous photoUrl in
                // accountInfo.
                if(user.getPhotoUrl() != null){
                    accountInfo.setPhotoUrl(user.getPhotoUrl().toString());
                }
                accountInfo.setIsAnonymous(user.isAnonymous());

                SdkLog.info("currentUser.getProviderData().size(): " + user.getProviderData().size());
                // Each provider entry is compared by id; entries matching neither "google.com" nor
                // "facebook.com" trigger nothing.
                for(int i=0; i< user.getProviderData().size(); i++){
                    if(user.getProviderData().get(i).getProviderId().equals("google.com")){
                        params.put("platform", "google");
                        eventTracker.logEvent("hippo_account_signin_success", params);
                        if(listener != null){
                            listener.onSignInAccountSuccess(accountInfo, HPAccountPlatform.Google);
                        }

                    }
                    if(user.getProviderData().get(i).getProviderId().equals("facebook.com")){
                        params.put("platform", "facebook");
                        eventTracker.logEvent("hippo_account_signin_success", params);
                        if(listener != null){
                            listener.onSignInAccountSuccess(accountInfo, HPAccountPlatform.Facebook);
                        }

                    }
                }
            } else {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // The current user may be null after a cancelled login with no earlier session, so
                // it is checked before logging.
                if( user != null){
                    SdkLog.debug(
                            "showLoginView success. user: "
                                    + user
                                    + ", userName: "
                                    + user.getDisplayName()
                                    + ", userEmail: "
                                    + user.getEmail()
                                    + ", userPhoneNumber: "
                                    + user.getPhoneNumber()
                                    + ", userUid: "
                                    + user.getUid()
                                    + ", userPhotoUrl(): "
                                    + user.getPhotoUrl()
                                    + ", isAnonymous(): "
                                    + user.isAnonymous());
                }

                SdkLog.error("User failed to sign in or did not choose to sign in.");

                // Sign in failed. If there is no response the user canceled the
                // sign-in flow; otherwise the response carries the error code.

                if(listener != null){

                    String platform = null;
                    int code;
                    String message;

                    // A null response means the flow ended with no result data; otherwise the
                    // response carries an error.
                    IdpResponse response = IdpResponse.fromResultIntent(data);
                    if(response != null ){
                        code = response.getError().getErrorCode();
                        // Error codes are shifted by 1100, so FirebaseUI error code 1 is reported
                        // as 1101.
                        code = code + 1100;
                        message = response.getError().getMessage();
                        if(response.getUser() != null){
                            // The provider id of the user in the failed response, added to the
                            // event only when present.
                            platform = response.getUser().getProviderId();
                        }
                        SdkLog.error("sign failed. code: " + code + ", msg: " + message);
                    }else{
                        SdkLog.warn("cancel login");
                        // With no response the result code is shifted instead: RESULT_CANCELED (0)
                        // becomes 1100.
                        code = resultCode + 1100;
                        message = "unknown error.";
                    }
                    // The listener is told before the failure event is logged. Both happen only
                    // when a listener is set, so without one no failure event is recorded.
                    listener.onSignInAccountFailure(code, message);

                    Map<String, String> params = new HashMap();
                    params.put("code", String.valueOf(code));
                    params.put("massage", message);
                    if(platform != null){
                        params.put("platform", platform);
                    }
                    eventTracker.logEvent("hippo_account_signin_fail", params);
                }

            }
        }
    }

    @Override
    public void signInAnonymously(){

        // The dialog_comment layout is shown while the anonymous sign-in runs. It is dismissed at
        // the end of the callback unless the early return for null provider data is taken.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_comment, null);

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        // A transparent window background leaves only the inflated layout visible.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        // The listener is not bound to the activity, so the result still arrives after it stops.
        firebaseAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {

            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful())
                {
                    // On success the user is read back from firebaseAuth, not from the AuthResult.
                    FirebaseUser user = firebaseAuth.getCurrentUser();

                    SdkLog.debug(
                            "signInAnonymously success. user: "
                                    + user
                                    + ", userName: "
                                    + user.getDisplayName()
                                    + ", userEmail: "
                                    + user.getEmail()
                                    + ", userPhoneNumber: "
                                    + user.getPhoneNumber()
                                    + ", userUid: "
                                    + user.getUid()
                                    + ", userPhotoUrl(): "
                                    + user.getPhotoUrl()
                                    + ", isAnonymous(): "
                                    + user.isAnonymous());

                    accountInfo.setDisplayName(user.getDisplayName());
                    accountInfo.setUserId(user.getUid());
                    accountInfo.setEmail(user.getEmail());
                    if(user.getPhotoUrl() != null){
                        accountInfo.setPhotoUrl(user.getPhotoUrl().toString());
                    }
                    accountInfo.setIsAnonymous(user.isAnonymous());

                    // With null provider data, the callback returns before notifying the listener
                    // and before dismissing the dialog.
                    if(user.getProviderData() == null){
                        return;
                    }
                    if(listener != null){
                        // No platform is passed for an anonymous account.
                        listener.onSignInAnonymouslySuccess(accountInfo, null);
                    }

                }
                else {
                    if(listener != null){
                        // In this branch the listener always receives code 1100 and the
                        // exception's text.
                        listener.onSignInAnonymouslyFailure(1100, task.getException().toString());
                    }
                    String msg = "signInAnonymously:failure" + task.getException();
                    // The warning reaches the Android log only when SdkLog.enabled is set.
                    if (SdkLog.enabled) {
                        Log.w("hippo_sdk", msg);
                    }
                }

                // Reached on failure and on success with provider data, closing the dialog shown
                // before sign-in started.
                dialog.dismiss();

            }
        });
    }

}
