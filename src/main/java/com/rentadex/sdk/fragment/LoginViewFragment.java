/*
 * Drives the account login screen. It inflates the layout, routes clicks through onClick, and
 * fills the user and password fields from the static HXUserData current-account values. Submitting
 * validates both fields, sends a login HTTP request through the base class and shows a wait
 * dialog. The reply comes back in httpCallback, which passes it to loginCallback or regCallback by
 * request type. A dropdown arrow lists saved accounts in a popup, and picking one copies that
 * account into the fields. The setters keep the fields and the HXUserData statics in step, and
 * s_loginFragment tracks the live instance from view creation until onDestroy.
 */
package com.rentadex.sdk.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rentadex.sdk.RentaDexManager;
import com.rentadex.sdk.LoginCallBackData;
import com.rentadex.sdk.R;
import com.rentadex.sdk.Util.HXUserData;
import com.rentadex.sdk.Util.HXUtil;
import com.rentadex.sdk.Util.ResId;
import com.rentadex.sdk.adapter.HXLoginUserAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewFragment extends HXBaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * Points at the instance whose view was last created; it is null before any onCreateView and
	 * again after onDestroy.
	 */
	static public LoginViewFragment s_loginFragment = null;

	protected EditText m_editUser = null;
	protected EditText m_editPassword = null;
	/**
	 * Holds the saved-accounts popup while it is open; onItemClick dismisses it and sets it back
	 * to null, and each onClickArrow call makes a new one.
	 */
	protected  PopupWindow m_popWindow = null;
	protected  TextView m_eyeText = null;
	/**
	 * Starts false to match the masked password field; the eye branch in onClick flips it.
	 */
	protected boolean m_isPasswordShow = false;
  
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
	public void onDestroy() {
		// Clearing the static here stops outside callers from reaching a fragment whose views are
		// gone.
		s_loginFragment = null;
		super.onDestroy();
	}
   
   	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
	               Bundle savedInstanceState) 	{
   		// Set before inflation, so the static is assigned even when inflation throws and null is
   		// returned.
   		s_loginFragment = this;

	   	View view = null;
			
	   // Any failure is printed and swallowed; the method then returns null if inflation failed,
	   // or the partly set-up view if a later step failed.
	   try {
		// Layout and view ids are resolved by name at run time through ResId; attachToRoot is
		// false so the container adds the view itself.
		View loginView = inflater.inflate(ResId.getResId("layout","rentadex_login_view"), container, false);
		view = loginView;

		// Each of these ids has a matching branch in onClick.
		regClickListener(loginView, ResId.getResId("id","rentadex_login_btn_submit"));
		regClickListener(loginView, ResId.getResId("id","rentadex_register_btn_submit"));
		regClickListener(loginView, ResId.getResId("id","rentadex_login_text_modify_password"));
		regClickListener(loginView, ResId.getResId("id","rentadex_login_text_bind_mailbox"));
		regClickListener(loginView, ResId.getResId("id","rentadex_login_layout_arrow"));
		regClickListener(loginView, ResId.getResId("id","rentadex_login_layout_eye"));
		regClickListener(loginView, ResId.getResId("id","login_return"));

		m_editUser = (EditText)loginView.findViewById(ResId.getResId("id","rentadex_login_edit_user"));
		m_editPassword = (EditText)loginView.findViewById(ResId.getResId("id","rentadex_login_edit_password"));
		m_eyeText = (TextView) loginView.findViewById(ResId.getResId("id","rentadex_login_text_eye"));

		if(RentaDexManager.isSdkDebug()){
			Log.e("RentaDexSdk  : ",   "s   "+HXUserData.describeCurrentAccount());
		}
		// The fields are prefilled from the shared current-account values, which setUserName,
		// setPassword and resetUser keep updated.
		m_editUser.setText(HXUserData.s_curUserName);
		m_editPassword.setText(HXUserData.s_curPassword);
	   }
	   catch (Exception e) {
		  e.printStackTrace();
	   }	

	   return view;	   
   }
   
   /**
    * Needs m_editUser, so it may only be called after onCreateView has run; setPassword has the
    * same precondition.
    */
   public void setUserName(String name) {
   		HXUserData.s_curUserName = name;
	    m_editUser.setText(name);   	 
   }

   public void setPassword(String pwd) {
   		HXUserData.s_curPassword = pwd;
	    m_editPassword.setText(pwd);   	 
   }

    /**
     * Only stores the type, since nothing on screen shows it.
     */
    public void setAccountType(String type) {
   		HXUserData.s_curAccountType = type;
   }
   

   public void logout() {
   	
   }

   @Override
   public void onClick(View v) {
	   try {
		int id = v.getId(); 

		// The ids come from run-time lookups rather than compile-time constants, so they are
		// matched with an if-chain instead of a switch.
		if (id==ResId.getResId("id","rentadex_login_btn_submit")) {
    		this.onLogin();
    	}
    	else if (id==ResId.getResId("id","rentadex_register_btn_submit")) {
    		// Register, change-password, bind-mailbox and return each replace the whole activity
    		// container with a new fragment.
    		replaceFragment(ResId.getResId("id","rentadex_activity"), new RegisterViewFragment());	    	   		
    	}
    	else if (id==ResId.getResId("id","rentadex_login_text_modify_password")) {
    		replaceFragment(ResId.getResId("id","rentadex_activity"), new MailboxChangePasswordFragment());	    	   		
    	}
    	else if (id==ResId.getResId("id","rentadex_login_text_bind_mailbox")) {
    		replaceFragment(ResId.getResId("id","rentadex_activity"), new BindMailboxFragment());	    	   		
    	}
    	else if (id==ResId.getResId("id","rentadex_login_layout_arrow")) {
    		onClickArrow();
    	}
    	else if(id==ResId.getResId("id","login_return")){
    		replaceFragment(ResId.getResId("id","rentadex_activity"), new MultiLoginViewFragment()); 
    	}
		else if(id==ResId.getResId("id","rentadex_login_layout_eye")){
			// Starting from false, the first tap sets true, shows the hide label and switches to
			// HideReturnsTransformationMethod so the characters appear; a second tap masks them
			// again.
			m_isPasswordShow = !m_isPasswordShow;
			if (m_isPasswordShow) {
				m_eyeText.setText(R.string.rentadex_loginview_hide);
				m_editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}
			else {
				m_eyeText.setText(R.string.rentadex_loginview_show);
				m_editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			m_editPassword.postInvalidate();
		}
	   }
	   catch (Exception e) {
		  e.printStackTrace();
	   }
   }
   
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
	}
		

	public void onLogin() {
		String userName = m_editUser.getText().toString();
		String password = m_editPassword.getText().toString();

		// Returns here when HXUtil.checkNameAndPassword rejects the pair; any feedback to the user
		// comes from that call.
		if (!HXUtil.checkNameAndPassword(getActivity(), userName, password)) {
			return;
		}

		if(RentaDexManager.isSdkDebug()){
			Log.i("RentaDexSdk", "userName:" + userName + " ; password:******");
		}

		// The login URL always uses the rentadex account type, whatever s_curAccountType currently
		// holds.
		String url = HXUtil.getLoginUrl(getActivity(), userName, password, HXUtil.s_account_type_rentadex);
		if(RentaDexManager.isSdkDebug()){
			Log.i("RentaDexSdk", "login request sent for userName:" + userName);
		}
		// The reply arrives later in httpCallback as REQUEST_TYPE_LOGIN; the wait dialog opens
		// right after the request is sent.
		httpRequest(HXUtil.REQUEST_TYPE_LOGIN, url);
		createWaitDialog(getString(R.string.rentadex_loginview_logining), null);
	}

	public void onClickArrow() {
		List<HXUserData> array = HXUtil.getInstance().getUserDataList(getActivity());
		int size = array.size();
		// With no saved accounts, no popup is shown.
		if ( size<=0 ) {
			return;
		}

		// Each row map holds the id and the user name, but only the name key is bound to the row's
		// text view through the from and to arrays.
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		Iterator<HXUserData> it = array.iterator();

		while (it.hasNext()) { 
			Map<String, Object> item = new HashMap<String, Object>();
			HXUserData userData = it.next();
			item.put("id", userData.id);
			item.put("rentadex_login_list_user_name", userData.userName);
			items.add(item);
		}
		
		ListAdapter adapter = new HXLoginUserAdapter(getActivity(), items, ResId.getResId("layout","rentadex_login_user_item"),  
		    	  new String[] {"rentadex_login_list_user_name"},
		          new int[] {ResId.getResId("id","rentadex_login_list_user_name")},
		          false);

			          
		ListView listView = new ListView(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setBackgroundColor(Color.WHITE);
		
		// Row height is 32 dp converted to pixels; at density 2.0 that is 64 px.
		float factor = getActivity().getResources().getDisplayMetrics().density;
		int iHeight = (int)(factor * 32);


		// Looked up through the activity, so this id must be in the activity's current view tree
		// and already laid out, or the width will be wrong.
		View userView = getActivity().findViewById(ResId.getResId("id","rentadex_login_layout_user"));
		
		m_popWindow = new PopupWindow(getActivity());
		m_popWindow.setContentView(listView);	
		m_popWindow.setWidth(userView.getWidth());
		// At most five rows are shown at once. At density 2.0, three saved accounts give 192 px,
		// and eight give 320 px.
		int count = 5;
		if ( size<5 ) {
			count = size;
		}
		m_popWindow.setHeight(iHeight*count);
				 
		// Focusable and outside-touchable settings let a tap outside the popup close it.
		m_popWindow.setFocusable(true);
		m_popWindow.setTouchable(true);
		m_popWindow.setOutsideTouchable(true);
		m_popWindow.showAsDropDown(userView, 0, 0);
	}

	/**
	 * Loads the first saved account into the fields and shared state, or blanks the name and
	 * password when none are saved; in that case the account type keeps its old value.
	 */
	public void resetUser() {
		List<HXUserData> array = HXUtil.getInstance().getUserDataList(getActivity());
		if ( array.size()>0 ) {
			HXUserData userData = array.get(0);
			this.setUserName(userData.userName);
			this.setPassword(userData.GetSrcPassword());
			this.setAccountType(userData.accountType);
		}
		else {
			this.setUserName("");
			this.setPassword("");
		}
	}
		
	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
		if (m_popWindow!=null) {
			HXUserData userData = null;

			// The account is looked up again by the name shown in the tapped row, not by position.
			TextView view = (TextView)itemView.findViewById(ResId.getResId("id","rentadex_login_list_user_name"));
			if (view!=null) {
				String curUserName = view.getText().toString();
				userData = HXUtil.getInstance().getUserData(getActivity(),curUserName);
			}

			if ( userData!=null ) {
				this.setUserName(userData.userName);
				this.setPassword(userData.GetSrcPassword());
				this.setAccountType(userData.accountType);
			}			

			// The popup is closed and dropped even when no saved account matched the name.
			m_popWindow.dismiss();
			m_popWindow = null;
		}
	}


	@Override
	public void httpCallback(int requestType, int error, String msg) {
		if (RentaDexManager.isSdkDebug() || RentaDexManager.isDebug()) {
			String strRequest = "";
			// The label defaults to the numeric type and is replaced by a name only for the two
			// known types.
			strRequest += requestType;

			if ( requestType == HXUtil.REQUEST_TYPE_LOGIN ) {
				strRequest = "login";
			}
			else if ( requestType == HXUtil.REQUEST_TYPE_AUTO_REG ) {
				strRequest = "auto register";
			}
			Log.i("RentaDexSdk", String.format("requestType:%s, resultCode:%d, resultStr:%s", strRequest, error, msg));
		}
		
		// Request types other than login and auto-register are logged but otherwise ignored.
		if ( requestType == HXUtil.REQUEST_TYPE_LOGIN ) {
			loginCallback(error, msg);
		}
		else if ( requestType == HXUtil.REQUEST_TYPE_AUTO_REG ) {
			regCallback(error, msg);
		}
	}

	public void loginCallback(int error, String msg) {
		// A non-zero error means the request itself failed, and msg is appended to the toast. When
		// error is zero, msg is parsed as JSON: ret 0 is success, -1 is an unknown account, -2 is
		// a wrong password, and any other value shows the server's msg.
		if (error!=0) {
			Toast.makeText(getActivity(), getString(R.string.rentadex_loginview_unkownerror) + msg, Toast.LENGTH_SHORT).show();

		}
		else{
			try {
				JSONObject json = new JSONObject(msg);
				int ret = json.getInt("ret");

				if ( ret==0 ) {
					// Returns without a toast when data or either id is absent.
					if (!json.has("data") || json.getJSONObject("data") == null) {
						Log.e("RentaDexSdk", "login callback data empty!");
						return;
					}
					JSONObject json_data = json.getJSONObject("data");
					
					if ( !json_data.has("user_id") || json_data.getString("user_id") == null
						|| !json_data.has("session_id") || json_data.getString("session_id") == null) {
						Log.e("RentaDexSdk", "login callback data arg empty!");
						return;
					}
					
					// platformType decides what is stored. Rentadex logins save the typed name and
					// password and set the current user id, Facebook logins only set the id, and
					// any other type keeps the previous s_curUserId.
					HXUserData.s_curAccountType = json_data.getString("platformType");
					
					if(json_data.getString("platformType").equals(HXUtil.s_account_type_rentadex)){
						HXUserData.s_curUserId = json_data.getString("user_id");
						String userName = m_editUser.getText().toString();
						String password = m_editPassword.getText().toString();
						HXUtil.getInstance().saveUserData(getActivity(),userName,password,HXUtil.s_account_type_rentadex,true);
						setUserName(userName); setPassword(password); // logout saves the current account
					}
					if(json_data.getString("platformType").equals(HXUtil.s_account_type_facebook)){
						HXUserData.s_curUserId = json_data.getString("user_id");
					}

					// The activity is finished before the success toast and before
					// RentaDexManager.loginCallback passes the user id and session id to the host.
					getActivity().finish();
					
					/** =========== 回调游戏登入成功 ============*/
					LoginCallBackData loginData = new LoginCallBackData();
					loginData.userId = HXUserData.s_curUserId;
					loginData.sessionId = json_data.getString("session_id");
					Toast.makeText(getActivity(), R.string.rentadex_loginview_loginsuccess, Toast.LENGTH_SHORT).show();
					RentaDexManager.loginCallback(0, "succeed", loginData);
				}
				else {
					if( -1 == ret ) {
						Toast.makeText(getActivity(), R.string.rentadex_loginview_accountnotexist,Toast.LENGTH_SHORT).show();
					} else if( -2 == ret ) {
						Toast.makeText(getActivity(),R.string.rentadex_telephone_passwordwrong,Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(),getString(R.string.rentadex_telephone_othererror) + " " + json.getString("msg"),Toast.LENGTH_SHORT).show();
					}
				}
			} 
			catch (JSONException e) {
				// Malformed JSON is only printed, so the user sees no message.
				e.printStackTrace();						
			}			
		}

	}

	/**
	 * On ret 0 the server returns a generated account and password. The account is saved under the
	 * tourist type with an empty password, both values go into the fields, and onLogin is started
	 * with them. ret 1 means the account is already registered.
	 */
	public void regCallback(int error, String msg) {
		if (error!=0) {
			Toast.makeText(getActivity(), getString(R.string.rentadex_loginview_regfail) + msg, Toast.LENGTH_SHORT).show();
		}
		else{			
			try {
				JSONObject json = new JSONObject(msg);
				int ret = json.getInt("ret");

				if ( ret==0 ) {
					String user = json.getString("account");
					String password = json.getString("password");
					HXUtil.getInstance().saveUserData(getActivity(),user,"",HXUtil.s_account_type_tourist);

					this.setUserName(user);
					this.setPassword(password);


					// Sends a second request, whose reply returns through httpCallback to
					// loginCallback.
					this.onLogin();
				}
				else {
					if( 1 == ret ) {
						Toast.makeText(getActivity(),R.string.rentadex_loginview_accountAlreadyReg,Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(),getString(R.string.rentadex_telephone_othererror) + " " + json.getString("msg"),Toast.LENGTH_SHORT).show();
					}
				}
			} 
			catch (JSONException e) {
				e.printStackTrace();						
			}			
		}

	}

	
}
