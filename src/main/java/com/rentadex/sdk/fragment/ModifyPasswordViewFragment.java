/*
 * Lets a signed-in user change their password. The view is pre-filled from the static HXUserData
 * credentials. onSubmit validates the three fields and sends an update request, and httpCallback
 * reads the server's JSON reply. On success the new password is written back to HXUserData and
 * saved through HXUtil, and the container switches to LoginViewFragment; the return button and the
 * back key switch there as well. The fields are found in onCreateView and must exist before
 * onSubmit or httpCallback read them.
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
 * 修改密码Fragment
 */
public class ModifyPasswordViewFragment extends HXBaseFragment {
	
	/**
	 * Account name field, pre-filled from HXUserData.s_curUserName and read again when a
	 * successful reply arrives.
	 */
	protected EditText m_editUser = null;
	protected EditText m_editOldPassword = null;
	protected EditText m_editNewPassword = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = null;
		try {
            View rootView = inflater.inflate(ResId.getResId("layout", "rentadex_modify_password_view"), container, false);
			result = rootView;
			
			regClickListener(rootView, ResId.getResId("id", "rentadex_modify_btn_return"));
			regClickListener(rootView, ResId.getResId("id", "rentadex_modify_btn_submit"));
			
			m_editUser = (EditText)rootView.findViewById(ResId.getResId("id", "rentadex_modify_edit_user"));
			m_editOldPassword = (EditText)rootView.findViewById(ResId.getResId("id", "rentadex_modify_edit_old_password"));
			// The new password is read from the view with id rentadex_edit_vertify_code in this
			// layout.
			m_editNewPassword = (EditText)rootView.findViewById(ResId.getResId("id", "rentadex_edit_vertify_code"));
			
			m_editUser.setText(HXUserData.s_curUserName);
			// The old password starts out as the stored current password, so the user usually only
			// types the new one.
			m_editOldPassword.setText(HXUserData.s_curPassword);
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
			
			if (id == ResId.getResId("id", "rentadex_modify_btn_submit"))
				onSubmit();
			else if(id == ResId.getResId("id", "rentadex_modify_btn_return"))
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
	 * 提交
	 */
	public void onSubmit() {
		String strUser = m_editUser.getText().toString();
		String strOldPassword = m_editOldPassword.getText().toString();
		String strNewPassword = m_editNewPassword.getText().toString();
		
		// An unchanged password is rejected before any other check, so this toast wins even when
		// both fields are also invalid.
		if (strOldPassword.equals(strNewPassword)) {
			Toast.makeText(getActivity(), R.string.rentadex_modifypw_newPassCannotbeOldPass, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!HXUtil.checkNameAndPassword(getActivity(), strUser, strOldPassword))
			return;
		
		if(!HXUtil.checkPassword(getActivity(), strNewPassword))
			return;
		
		// The request is issued before the wait dialog is created, and the reply comes back to
		// httpCallback as REQUEST_TYPE_UPDATE.
		String httpUrl = HXUtil.getModifyUrl(getActivity(), strUser, strOldPassword, strNewPassword);
		if(RentaDexManager.isSdkDebug())
			Log.i("RentaDexSdk", "modify password:" + httpUrl);
		httpRequest(HXUtil.REQUEST_TYPE_UPDATE, httpUrl);
		createWaitDialog(getString(R.string.rentadex_modifypw_changepwing), "");
	}
	
	@Override
	public void httpCallback(int requestType, int resultCode, String resultStr) {
		if(RentaDexManager.isSdkDebug() || RentaDexManager.isDebug())
			Log.i("RentaDexSdk", String.format("requestType:%s, resultCode:%d, resultStr:%s", requestType == HXUtil.REQUEST_TYPE_UPDATE ? "update" : "" + requestType, resultCode, resultStr));
		if(requestType == HXUtil.REQUEST_TYPE_UPDATE) {
			// A non-zero resultCode means the request itself failed, and resultStr is appended to
			// the failure toast as it is.
			if(resultCode != 0) {
				Toast.makeText(getActivity(), getString(R.string.rentadex_modifypw_changepwfail) + resultStr, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONObject root = new JSONObject(resultStr);
				int nResult = root.getInt("ret");
				if(nResult == 0) {
					// Credentials are read from the fields again at reply time, so whatever the
					// fields hold then is what gets stored and saved.
					String user = m_editUser.getText().toString();
					String newPassword = m_editNewPassword.getText().toString();
					HXUserData.s_curUserName = user;
		            HXUserData.s_curPassword = newPassword;
		            HXUtil.getInstance().saveUserData(getActivity(), user, newPassword, HXUtil.s_account_type_rentadex);
		            Toast.makeText(getActivity(), R.string.rentadex_modifypw_changepwsuccess, Toast.LENGTH_SHORT).show();
		            replaceFragment(ResId.getResId("id", "rentadex_activity"), new LoginViewFragment());
				}
				else if(-1 == nResult) {
					Toast.makeText(getActivity(), R.string.rentadex_modifypw_accountNotExist, Toast.LENGTH_SHORT).show();
				} else if(-2 == nResult) {
					Toast.makeText(getActivity(), R.string.rentadex_modifypw_originPwError, Toast.LENGTH_SHORT).show();
				}
				else {
					// getString throws when "msg" is absent, and that JSONException is only
					// printed, so such a reply shows no toast.
					String strMsg = root.getString("msg");
				    Toast.makeText(getActivity(), getString(R.string.rentadex_modifypw_changePwError) + strMsg, Toast.LENGTH_SHORT).show();
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
