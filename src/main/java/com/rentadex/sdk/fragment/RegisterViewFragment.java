/*
 * Registers a new account. onRegister checks the name and password fields through HXUtil and sends
 * a register request, and httpCallback reads the JSON reply. On ret 0 the typed credentials become
 * the current HXUserData values, are saved through HXUtil, and the container switches to
 * LoginViewFragment, which the return button and the back key also show.
 */
package com.rentadex.sdk.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.rentadex.sdk.RentaDexManager;
import com.rentadex.sdk.R;
import com.rentadex.sdk.Util.HXUserData;
import com.rentadex.sdk.Util.HXUtil;
import com.rentadex.sdk.Util.ResId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册Fragment
 */
public class RegisterViewFragment extends HXBaseFragment {
	
	protected EditText m_editUser = null;
	protected EditText m_editPassword = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = null;
		try {
            View rootView = inflater.inflate(ResId.getResId("layout", "rentadex_register_view"), container, false);
			result = rootView;
			
			regClickListener(rootView, ResId.getResId("id", "rentadex_register_btn_register"));
			regClickListener(rootView, ResId.getResId("id", "rentadex_register_btn_return"));
			
			m_editUser = (EditText)rootView.findViewById(ResId.getResId("id", "rentadex_register_edit_user"));
			m_editPassword = (EditText)rootView.findViewById(ResId.getResId("id", "rentadex_register_edit_password"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public void onClick(View view) {
		try {
			int id = view.getId();
			
			if (id == ResId.getResId("id", "rentadex_register_btn_register")) 
				onRegister();
			else if(id == ResId.getResId("id", "rentadex_register_btn_return"))
				onBackKey();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onBackKey() {
		// Swaps in a fresh LoginViewFragment and always returns true.
		replaceFragment(ResId.getResId("id", "rentadex_activity"), new LoginViewFragment());
		return true;
	}
	
	/**
	 * 注册
	 */
	public void onRegister() {
		String strUser = m_editUser.getText().toString();
		String strPassword = m_editPassword.getText().toString();
		
		// A failed check returns before any request is sent or the wait dialog is shown.
		if(!HXUtil.checkNameAndPassword(getActivity(), strUser, strPassword))
			return;
		
		String httpUrl = HXUtil.getRegisterUrl(getActivity(), strUser, strPassword);
		if(RentaDexManager.isSdkDebug())
			Log.i("RentaDexSdk", "register:" + httpUrl);
		// The reply comes back to httpCallback as REQUEST_TYPE_REGISTER; the dialog is created
		// after the request is issued.
		httpRequest(HXUtil.REQUEST_TYPE_REGISTER, httpUrl);
		createWaitDialog(getString(R.string.rentadex_regview_reging), null);
	}
	
	@Override
	public void httpCallback(int requestType, int resultCode, String resultStr) {
		if(RentaDexManager.isSdkDebug() || RentaDexManager.isDebug())
			Log.i("RentaDexSdk", String.format("requestType:%s, resultCode:%d, resultStr:%s", requestType == HXUtil.REQUEST_TYPE_REGISTER ? "register" : "" + requestType, resultCode, resultStr));
		if(requestType == HXUtil.REQUEST_TYPE_REGISTER) {
			if(resultCode != 0) {
				// A non-zero resultCode means the request itself failed, and the raw resultStr is
				// appended to the toast.
				Toast.makeText(getActivity(), getString(R.string.rentadex_regview_regFail) + resultStr, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject root = new JSONObject(resultStr);
				int nResult = root.getInt("ret");//0:注册成功 1:账号已存在 其他:其他错误
				if(nResult == 0) {
					// Credentials are read from the fields again at reply time, and those values
					// are stored and saved.
					String user = m_editUser.getText().toString();
					String password = m_editPassword.getText().toString();
					HXUserData.s_curUserName = user;
		            HXUserData.s_curPassword = password;
		            HXUtil.getInstance().saveUserData(getActivity(), user, password, HXUtil.s_account_type_rentadex);
		            Toast.makeText(getActivity(), R.string.rentadex_regview_regSuccess, Toast.LENGTH_SHORT).show();
		            replaceFragment(ResId.getResId("id", "rentadex_activity"), new LoginViewFragment());
				}
				else if(1 == nResult) {
					Toast.makeText(getActivity(), R.string.rentadex_regview_accountAlreadyExist, Toast.LENGTH_SHORT).show();
				}
				else {
					// getString throws when "msg" is missing, which sends control to the catch
					// below.
					String strMsg = root.getString("msg");
				    Toast.makeText(getActivity(), getString(R.string.rentadex_regview_regFail_otherError) + strMsg, Toast.LENGTH_SHORT).show();
				}
			}
			catch (JSONException e) {
				// Covers an unparsable reply or a missing ret or msg, and shows the generic
				// failure toast with the raw reply.
				e.printStackTrace();
				Toast.makeText(getActivity(), getString(R.string.rentadex_regview_regFail) + resultStr, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
