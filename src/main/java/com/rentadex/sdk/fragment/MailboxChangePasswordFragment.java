/*
 * Resets an account's password using a verification code that the server sends on request. Sending
 * the code needs a user name and new password, submitting needs those plus the code, and each
 * reply returns to httpCallback. A 120-second resend countdown is anchored in the shared
 * HXUserData.s_curSendVertifyCodeTime, so a recreated screen resumes the remaining time instead of
 * restarting it. On success the typed credentials become the current account and are saved, and
 * the screen returns to LoginViewFragment.
 */
package com.rentadex.sdk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rentadex.sdk.R;
import com.rentadex.sdk.Util.HXUserData;
import com.rentadex.sdk.Util.HXUtil;
import com.rentadex.sdk.Util.ResId;
import com.rentadex.sdk.Util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class MailboxChangePasswordFragment extends HXBaseFragment {

    /**
     * Drives the countdown and is replaced on every StartVertifyCodeTimer call.
     */
    Timer timer;
    EditText m_inputUser;
    EditText m_inputNewPwd;
    EditText m_inputCode;
    protected java.util.Timer m_autoLoginTimer = null;
    protected Button m_sendCodeButn = null;
    /**
     * Seconds left before another code may be requested; 0 means the send button is enabled.
     */
    protected int m_autoRegisterTimes = 0;//验证码时间
   	@Override  
   	public void onDestroy() {
   		// Stops the ticks when the fragment goes away; the shared send time is kept, so the next
   		// instance resumes the countdown.
   		cancelAutoLoginTimer();
   		super.onDestroy();
   	}
   	
   	@Override  
   	public void onStart() {  
   		super.onStart();   
   	}  
   
   	@Override  
   	public void onStop() {   
   		super.onStop();   
   	}  
   
   	@Override  
   	public void onSaveInstanceState(Bundle outState) {  
   		super.onSaveInstanceState(outState);  
   	}  
   
   	@Override  
   	public void onActivityResult(int requestCode, int resultCode, Intent data) {    
   		super.onActivityResult(requestCode, resultCode, data);    		
   	}  
   
   	
   	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
    	               Bundle savedInstanceState) 	{
	   View loginView = inflater.inflate(ResId.getResId("layout","rentadex_login_mailbox_change_paw"), container, false);

		regClickListener(loginView, ResId.getResId("id","rentadex_login_btn_code"));
		regClickListener(loginView, ResId.getResId("id","rentadex_login_btn_rtn_login"));
		regClickListener(loginView, ResId.getResId("id","rentadex_login_btn_bind"));

		m_inputUser 	= (EditText)loginView.findViewById(ResId.getResId("id","rentadex_login_edit_user"));
		m_inputCode 	= (EditText)loginView.findViewById(ResId.getResId("id","rentadex_login_edit_input_mailbox"));
		m_inputNewPwd 	= (EditText)loginView.findViewById(ResId.getResId("id","rentadex_bind_edit_password"));
		m_sendCodeButn 	= (Button)loginView.findViewById(ResId.getResId("id","rentadex_login_btn_code"));
		// Must run after m_sendCodeButn is assigned, because both the countdown and the cancel
		// path write to that button.
		CheckVertifyCodeTime();
	   return loginView;	   
   }

   @Override
   public void onClick(View v) {
		int id = v.getId();

		if(id==ResId.getResId("id","rentadex_login_btn_code") ){  //发送验证码
			onSendCode();
		}
	   	else if (id==ResId.getResId("id","rentadex_login_btn_rtn_login")){ //返回
	   		replaceFragment(ResId.getResId("id","rentadex_activity"), new LoginViewFragment());
	   	}
	   	else if (id==ResId.getResId("id","rentadex_login_btn_bind")){ //修改密码
	   		onChangePassword();
	   	}
   }

    private void onSendCode(){

		String user = m_inputUser.getText().toString();
		String newPwd = m_inputNewPwd.getText().toString();
		// Both the user and the new password must be non-empty even though only the user goes into
		// the request; otherwise only a log line is written.
		if ( user!=null && newPwd!=null && !user.isEmpty() && !newPwd.isEmpty()) {
			String url = HXUtil.getSendChangePasswdCodeUrl(getActivity(),user);
			httpRequest(HXUtil.SEND_CHANGE_PASSWORD_CODE,url);
			// Recorded in whole epoch seconds when the request is sent, not when the reply
			// arrives, so the countdown runs even if sending fails.
			HXUserData.s_curSendVertifyCodeTime = ( int ) ( System.currentTimeMillis() / 1000 );
			m_autoRegisterTimes = 120;
			StartVertifyCodeTimer();
		}
		else {
			Log.e("RentaDexSdk", "参数为空");
		}
	}
    private void onChangePassword(){

		String user = m_inputUser.getText().toString();
		String newPwd = m_inputNewPwd.getText().toString();
		String code = m_inputCode.getText().toString();
		// All three inputs must be non-empty; otherwise nothing is sent.
		if ( user != null && newPwd != null && code != null && !user.isEmpty() && !newPwd.isEmpty() && !code.isEmpty()) {
			String url = HXUtil.getChangePasswdUrl(getActivity(),user,newPwd,code);
			httpRequest(HXUtil.CHANGE_PASSWORD,url);
		}
		else {
			Log.e("RentaDexSdk", "参数为空");
		}
	}
	@Override
	public void httpCallback(int requestType, int error, String msg) {
		// A transport error shows one generic toast for either request type and stops.
		if (error!=0) {
			Toast.makeText(getActivity(), "验证失败" + "  ：  " + msg, Toast.LENGTH_SHORT).show();
			return;
		}
		if( requestType == HXUtil.SEND_CHANGE_PASSWORD_CODE ) {
			httpSendCodeCallback(msg);

		} else if( requestType == HXUtil.CHANGE_PASSWORD ) {
			httpChangePasswdCallback(msg);
		}
	}

    private void httpSendCodeCallback(String msg) {
    	try {

			JSONObject json = new JSONObject(msg);
			int ret = json.getInt("ret");

			// Maps the server's ret codes to messages: 0 sent, 1 to 5 specific failures, -1 bad
			// parameters, anything else a generic error.
			if( 0 == ret ) {
				Toast.makeText(getActivity(),R.string.rentadex_telephone_sendsuccess,Toast.LENGTH_SHORT).show();
			} else if( 1 == ret ) {
				Toast.makeText(getActivity(),R.string.rentadex_telephone_accountalredybind,Toast.LENGTH_SHORT).show();
			} else if( 2 == ret ) {
				Toast.makeText(getActivity(),R.string.rentadex_telephone_passwordwrong,Toast.LENGTH_SHORT).show();
			} else if( 3 == ret ) {
				Toast.makeText(getActivity(),R.string.rentadex_telephone_telnumillegal,Toast.LENGTH_SHORT).show();
			} else if( 4 == ret ) {
				Toast.makeText(getActivity(),R.string.rentadex_telephone_repeatsendsms,Toast.LENGTH_SHORT).show();
			} else if( 5 == ret ) {
				Toast.makeText(getActivity(),R.string.rentadex_telephone_smssendfail,Toast.LENGTH_SHORT).show();
			} else if( -1 == ret ) {
				Toast.makeText(getActivity(),R.string.rentadex_telephone_paramwrong,Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(),R.string.rentadex_telephone_othererror,Toast.LENGTH_SHORT).show();
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();						
		}	
		
	}
    
   private void  httpChangePasswdCallback(String msg) {
    	try {

			JSONObject json = new JSONObject(msg);
			int ret = json.getInt("ret");

			// On success the typed values, not server data, become the current account, which
			// LoginViewFragment then prefills.
			if( 0 == ret ) {
				String user = m_inputUser.getText().toString();
				String newPwd = m_inputNewPwd.getText().toString();

				HXUserData.s_curUserName = user;
                HXUserData.s_curPassword = newPwd;
                HXUtil.getInstance().saveUserData(getActivity(),user,newPwd,HXUtil.s_account_type_rentadex);

				Toast.makeText(getActivity(),R.string.rentadex_modifypw_changepwsuccess,Toast.LENGTH_SHORT).show();
				replaceFragment(ResId.getResId("id","rentadex_activity"), new LoginViewFragment());
			} else if( -1 == ret ) {
				Toast.makeText(getActivity(),R.string.rentadex_modifypw_accountNotExist,Toast.LENGTH_SHORT).show();
			} else if( -2 == ret ) {
				Toast.makeText(getActivity(),R.string.rentadex_modifypw_originPwError,Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(),getString(R.string.rentadex_modifypw_changePwError)+ json.getString("msg"),Toast.LENGTH_SHORT).show();
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();						
		}	
		
	}

    private void CheckVertifyCodeTime(){
		if ( HXUserData.s_curSendVertifyCodeTime > 0) {
			// Example: a code sent at second 1000 and the screen reopened at 1045 leaves 75
			// seconds; after more than 120 seconds the value is at most 0 and the first tick ends
			// the countdown.
			int offsetSec = (int)(System.currentTimeMillis() / 1000) - HXUserData.s_curSendVertifyCodeTime;
			m_autoRegisterTimes = 120 - offsetSec;
			StartVertifyCodeTimer();
		}
		else {
			cancelAutoLoginTimer();
		}
	}

	private void StartVertifyCodeTimer(){
		timer = new Timer();
		// Runs every 1000 ms with no initial delay, so the first tick comes at once and 120 shows
		// as 119 immediately.
		timer.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				m_autoRegisterTimes--;
				// The finishing tick clears the shared send time so later screens start without a
				// countdown, then re-enables the button and stops the timer.
				if (m_autoRegisterTimes <= 0) {
					m_autoRegisterTimes = 0;
					HXUserData.s_curSendVertifyCodeTime = 0;
					m_sendCodeButn.setText( getString(R.string.rentadex_send_vertify_code_hint));
					m_sendCodeButn.setEnabled(true);
					timer.cancel();
				} else {
					if (m_sendCodeButn != null) {
						m_sendCodeButn.setText(m_autoRegisterTimes + getString(R.string.rentadex_telephone_aftersecondresend));
						m_sendCodeButn.setEnabled(false);
					}
				}
			}
		}, 0, 1000);  //每隔1s执行
	}

	/**
	 * Resets the counter, re-enables the button and cancels the timers; it leaves
	 * s_curSendVertifyCodeTime alone, so a later CheckVertifyCodeTime can still resume.
	 */
	private void cancelAutoLoginTimer(){
		m_autoRegisterTimes = 0;
		m_sendCodeButn.setEnabled(true);
		m_sendCodeButn.setText(getString(R.string.rentadex_send_vertify_code_hint));
		if (m_autoLoginTimer != null) {
			m_autoLoginTimer.cancel();
			m_autoLoginTimer = null;
		}
		if (timer != null) {
            timer.cancel();
            timer = null;
		}
	}


}
