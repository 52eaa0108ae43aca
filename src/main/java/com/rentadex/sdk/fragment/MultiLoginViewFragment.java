/*
 * Shows a login chooser offering Facebook, Google and account login. Facebook and Google sign-in
 * each end by sending the provider's token and user id to the server through
 * HXUtil.getOtherLoginUrl. The reply arrives in httpCallback, and loginCallback stores the user
 * id, reports success through RentaDexManager.loginCallback and finishes the activity. The Google
 * client is built in onCreateView and kept in the shared static HXUserData.mGoogleApiClient;
 * onStart connects it and onStop disconnects it, so onCreateView must run first. Only one
 * connection error is resolved at a time, guarded by mResolvingError, which is kept across
 * recreation through the saved instance state.
 */
package com.rentadex.sdk.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.rentadex.sdk.RentaDexManager;
import com.rentadex.sdk.LoginCallBackData;
import com.rentadex.sdk.R;
import com.rentadex.sdk.Util.HXUserData;
import com.rentadex.sdk.Util.HXUtil;
import com.rentadex.sdk.Util.ProjectResId;
import com.rentadex.sdk.Util.ResId;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆Fragment
 */
public class MultiLoginViewFragment extends HXBaseFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener  {

    /**
     * Points at the live instance from onCreateView until onDestroy clears it, and is null
     * otherwise.
     */
    public static MultiLoginViewFragment s_loginFragment = null;
    /**
     * Created in facebookInit. onActivityResult forwards every result to it, so it must exist
     * before any activity result arrives.
     */
    private CallbackManager  callbackManager;


    /* Request code used for the Google sign-in intent. */
    private static int RC_SIGN_IN = 9898;


    /* Request code used to resolve Google API connection errors. */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * True while a resolution activity or error dialog is pending, so further connection failures
     * are ignored. It is cleared by the REQUEST_RESOLVE_ERROR result or by the dismissal of the
     * error dialog.
     */
    private boolean mResolvingError=false;
	/**
	 * Argument key that carries the error code into ErrorDialogFragment.
	 */
	private static final String DIALOG_ERROR = "dialog_error";
	/**
	 * Bundle key under which mResolvingError is saved in onSaveInstanceState and restored in
	 * onGoogleInit.
	 */
	private static final String STATE_RESOLVING_ERROR = "resolving_error";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both SDK setups run on every view creation, before inflation, so callbackManager and the
        // Google client exist even if inflation fails.
        s_loginFragment = this;
        facebookInit();
        onGoogleInit(savedInstanceState);

        View result = null;
        try {
            View rootView = inflater.inflate(ResId.getResId("layout", "rentadex_multi_login_view"), container, false);
            result = rootView;

            regClickListener(rootView, ResId.getResId("id", "rentadex_login_facebook_btn"));

            regClickListener(rootView, ResId.getResId("id", "rentadex_login_google_btn"));
            regClickListener(rootView, ResId.getResId("id", "rentadex_login_btn"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    @Override
    public void onDestroy()
    {
        s_loginFragment = null;
        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Relies on onGoogleInit having assigned the shared client during onCreateView.
        HXUserData.mGoogleApiClient.connect();
    }
    @Override
    public void onStop() {
        super.onStop();
        HXUserData.mGoogleApiClient.disconnect();
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved so that a pending resolution is not started again after the fragment is recreated.
        bundle.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }
    @Override
    public void onConnected(Bundle bundle){

    }

    @Override
    public void onConnectionSuspended(int cause){
        Log.i("RentaDexSdk","onConnectionSuspended var1 : " + cause);
        // Reconnects at once, whatever the suspension cause.
        HXUserData.mGoogleApiClient.connect();
    }


    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();

            if (id == ResId.getResId("id", "rentadex_login_facebook_btn"))
                onFbLogin();
            else if (id == ResId.getResId("id", "rentadex_login_google_btn"))
                onGoogleLogin();
            else if (id == ResId.getResId("id", "rentadex_login_btn"))
                onLogin();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * 使用账号登陆
     */
    public void onLogin() {
        // Acts only for the login activity type; for any other type the click does nothing.
        if (RentaDexManager.ACTIVITY_TYPE_LOGIN == HXUtil.s_acitvityType) {
            // The input boxes are filled from the first saved account, but only when no current
            // user name is set.
            if (HXUserData.s_curUserName.equals("")) //加载上次登录的账号密码填充输入框
            {
                List<HXUserData> userDataList = HXUtil.getInstance().getUserDataList(getActivity());

                // With no saved accounts, the static values are left as they were.
                if (userDataList.size() > 0) {
                    HXUserData userData = userDataList.get(0);
                    HXUserData.s_curUserName = userData.userName;
                    HXUserData.s_curPassword = userData.GetSrcPassword();
                    HXUserData.s_isLogin = userData.isLogin;
                    HXUserData.s_curAccountType = userData.accountType;
                }
            }

            // The fragment is added, not replaced, so LoginViewFragment sits on top of this one in
            // the same container under the tag "flag".
            getFragmentManager().beginTransaction()
                    .add(ResId.getResId("id", "rentadex_activity"), new LoginViewFragment(), "flag")
                    .commit();
        }
    }


    @Override
    public void httpCallback(int requestType, int resultCode, String resultStr) {
        // Logged with the "login" label whatever the request type, but only REQUEST_TYPE_LOGIN
        // replies are handled.
        RentaDexManager.log(String.format("requestType:login, resultCode:%d, resultStr:%s", resultCode, resultStr));
        if (requestType == HXUtil.REQUEST_TYPE_LOGIN) {
            loginCallback(resultCode, resultStr);
        }
    }

    /// 第三方登录回调
    public void loginCallback(int resultCode, String resultStr) {
        // A non-zero resultCode means the request itself failed, and the raw resultStr is shown
        // after the error text.
        if (resultCode != 0) {
            Toast.makeText(getActivity(), getString(R.string.rentadex_loginview_unkownerror) + resultStr, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject root = new JSONObject(resultStr);
            int nResult = root.getInt("ret");
            if (nResult == 0) {
                // The has checks return early with a log instead of letting getJSONObject or
                // getString throw, which would end in the catch below and only be printed.
                if (!root.has("data") || root.getJSONObject("data") == null) {
                    Log.e("RentaDexSdk", "login callback data empty!");
                    return;
                }

                JSONObject data = root.getJSONObject("data");
                if (!data.has("user_id") || data.getString("user_id") == null ||
                        !data.has("session_id") || data.getString("session_id") == null) {
                    Log.e("RentaDexSdk", "login callback data arg empty!");
                    return;
                }

                HXUserData.s_curUserId = data.getString("user_id");
                // optString does not throw when platformType is missing, unlike the getString
                // calls used for the required keys.
                HXUserData.s_curAccountType = data.optString("platformType");

                LoginCallBackData info = new LoginCallBackData();
                info.userId = HXUserData.s_curUserId;
                info.sessionId = data.getString("session_id");

                Toast.makeText(getActivity(), R.string.rentadex_loginview_loginsuccess, Toast.LENGTH_SHORT).show();
                // Success is reported with the user id and session id before the hosting activity
                // is finished.
                RentaDexManager.loginCallback(0, "succeed", info);
                getActivity().finish();
            } else if (-1 == nResult) {
                Toast.makeText(getActivity(), R.string.rentadex_loginview_accountnotexist, Toast.LENGTH_SHORT).show();
            } else if (-2 == nResult) {
                Toast.makeText(getActivity(), R.string.rentadex_telephone_passwordwrong, Toast.LENGTH_SHORT).show();
            }
            else {
                // Codes other than 0, -1 and -2 append the server's msg; optString keeps a missing
                // msg from throwing.
                String strMsg = root.optString("msg");
                Toast.makeText(getActivity(), getString(R.string.rentadex_telephone_othererror) + " " + strMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    //Facebook
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager first; that is how Facebook login
        // results reach the callbacks registered in facebookInit.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        //Google Login Result
        if(requestCode==RC_SIGN_IN)
        {
            // The sign-in result is taken from the returned intent and handed to
            // googleLoginCallback.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            googleLoginCallback(result);
        }
        else if(requestCode==REQUEST_RESOLVE_ERROR) {
              // Cleared whatever the result code, so a cancelled resolution lets the next
              // connection failure try again.
              mResolvingError = false;
            if (resultCode == Activity.RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!HXUserData.mGoogleApiClient.isConnecting() &&
                        !HXUserData.mGoogleApiClient.isConnected()) {
                    HXUserData.mGoogleApiClient.connect();
                }
            }

        }

    }
    private void onGoogleLogin() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(HXUserData.mGoogleApiClient);
        // The result comes back in onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void onGoogleInit(Bundle savedInstanceState) {
// Configure sign-in to request the user's ID, email address, and basic
// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(ProjectResId.getResId("string", "server_client_id")))
                .requestEmail()
                .build();
// Build a GoogleApiClient with access to the Google Sign-In API and the
// options specified by gso.
        HXUserData.mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Restores the pending-resolution flag when the fragment is recreated; a new fragment
        // starts at false.
        mResolvingError=savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

    }


    private void googleLoginCallback(GoogleSignInResult result) {
        // A failed result only logs its status, so the user sees no message.
        if(result.isSuccess())
            {
                Log.i("devtag","成功");
                GoogleSignInAccount account = result.getSignInAccount();
                // A null account stops here, and no request is sent.
                if(account != null) {

                    Log.i("RentaDexSdk","用户名是:"+account.getDisplayName());
                    Log.i("RentaDexSdk","用户email是:"+account.getEmail());
                    Log.i("RentaDexSdk","用户头像是:"+account.getPhotoUrl());
                    Log.i("RentaDexSdk","用户Id是:"+account.getId());

                    Log.i("RentaDexSdk", "google login success, userId : " + account.getId());

                    // The id token and the account id go to getOtherLoginUrl with the Google
                    // account type, and the reply is handled by loginCallback.
                    String httpUrl = HXUtil.getOtherLoginUrl(getActivity(), account.getIdToken(), account.getId(),
                           HXUtil.s_account_type_google);
                  if (RentaDexManager.isSdkDebug())
                        Log.i("RentaDexSdk", "google login:" + httpUrl);
                    httpRequest(HXUtil.REQUEST_TYPE_LOGIN, httpUrl);
                }
            }
            else
            {
                Log.i("RentaDexSdk","没有成功"+result.getStatus());
            }
    }
    ///Connection Failed
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (mResolvingError) {
            // Already attempting to resolve an error.
            return;
        } else if (result.hasResolution()) {
            try {
                // The flag is set before the resolution starts, so failures reported in the
                // meantime return early.
                mResolvingError = true;
                result.startResolutionForResult(getActivity(), REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                HXUserData.mGoogleApiClient.connect();
            }
        } else {
            // Show an error dialog
            showErrorDialog(result.getErrorCode());
            // Set after the dialog is shown; onDialogDismissed clears it when the dialog closes.
            mResolvingError = true;
        }
    }

    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // The error code travels in the arguments so onCreateDialog can read it, including after
        // recreation.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        // The target fragment is how ErrorDialogFragment finds this fragment to call
        // onDialogDismissed.
        dialogFragment.setTargetFragment(this, REQUEST_RESOLVE_ERROR);
        dialogFragment.show(getFragmentManager(), "errordialog");
    }
    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void onDialogDismissed() {
        mResolvingError = false;
    }
    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
       /**
        * Cached in onCreateDialog. If the dialog closes before that, it stays null and onDismiss
        * skips the callback.
        */
       private MultiLoginViewFragment fragment=null;
        /**
         * The framework recreates dialog fragments through this empty public constructor, which is
         * why all data comes in through the arguments.
         */
        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            fragment = (MultiLoginViewFragment)getTargetFragment();
             // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // Uses the same REQUEST_RESOLVE_ERROR code as the resolution path, so its result lands
            // in the same onActivityResult branch.
            return GoogleApiAvailability.getInstance().getErrorDialog(
                    this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (fragment != null)
                fragment.onDialogDismissed();
        }
    }


    /**
     * Facebook
     */
    private void onFbLogin() {
        // Asks only for public_profile. The result goes through onActivityResult to
        // callbackManager and then to the callbacks registered in facebookInit.
        LoginManager.getInstance().logInWithReadPermissions(
                this, Arrays.asList("public_profile"));
    }
    private void facebookInit() {
        callbackManager = CallbackManager.Factory.create();
        // Registered on the LoginManager singleton each time facebookInit runs, and tied to the
        // callbackManager created just above.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        LoginCallBackData info = new LoginCallBackData();
                        info.userId = loginResult.getAccessToken().getUserId();
                        info.sessionId = loginResult.getAccessToken().getToken();

                        Log.i("RentaDexSdk", "facebook login success, userId : " + loginResult.getAccessToken().getUserId());

                        // This toast reflects only the Facebook step; loginCallback shows another
                        // one once the server accepts the token.
                        Toast.makeText(getActivity(), "登录成功", Toast.LENGTH_SHORT).show();

                        // The access token and user id are sent with the Facebook account type,
                        // and the reply arrives through httpCallback as REQUEST_TYPE_LOGIN.
                        String httpUrl = HXUtil.getOtherLoginUrl(getActivity(), loginResult.getAccessToken().getToken(),
                                loginResult.getAccessToken().getUserId(), HXUtil.s_account_type_facebook);
                        if (RentaDexManager.isSdkDebug())
                            Log.i("RentaDexSdk", "facebook login:" + httpUrl);
                        httpRequest(HXUtil.REQUEST_TYPE_LOGIN, httpUrl);
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error only show a toast, and no server request follows.
                        Toast.makeText(getActivity(), R.string.rentadex_loginview_cancelFacebookLogin, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Toast.makeText(getActivity(), R.string.rentadex_loginview_facebookLoginAbnormal, Toast.LENGTH_SHORT).show();
                        Log.e("RentaDexSdk", "facebook excepition : " + Log.getStackTraceString(exception));
                        Log.e("RentaDexSdk", "facebook error: " + exception.getMessage());
                    }
                });
    }


}
