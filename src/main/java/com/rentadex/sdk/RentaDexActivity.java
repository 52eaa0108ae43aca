/*
 * Hosts the SDK's login screen and turns payment results into toasts. onCreate sets up the
 * resource lookups and, in login mode, copies the first saved account into the static HXUserData
 * fields. It then adds a MultiLoginViewFragment under the tag "flag". onKeyDown finds that same
 * tagged fragment so it can consume the back key. onActivityResult reads a payment result from the
 * returned intent's extras and closes the screen on success.
 */
package com.rentadex.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.rentadex.sdk.Util.HXUserData;
import com.rentadex.sdk.Util.HXUtil;
import com.rentadex.sdk.Util.ProjectResId;
import com.rentadex.sdk.Util.ResId;
import com.rentadex.sdk.fragment.HXBaseFragment;
import com.rentadex.sdk.fragment.MultiLoginViewFragment;

import java.util.List;

public class RentaDexActivity extends Activity {                          //界面
    @Override
   protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       // Both resource tables must be set up before setContentView below, because the layout and
       // container ids are looked up by name through ResId.
       ResId.init("com.rentadex.sdk");
       ProjectResId.init(getPackageName());

       RentaDexManager.log("PackageName:" + getPackageName());

        setContentView(ResId.getResId("layout", "rentadex_activity"));

       //读取已保存的帐号名和密码
       if(RentaDexManager.ACTIVITY_TYPE_LOGIN == HXUtil.s_acitvityType)
       {
           // The session is only filled when no user name is set yet, so an account already chosen
           // in this process is kept; an empty saved list changes nothing.
           if (HXUserData.s_curUserName.equals("")) {
               List<HXUserData> list = HXUtil.getInstance().getUserDataList(this);
               if (list.size() > 0) {
                   HXUserData first = list.get(0);
                   HXUserData.s_curUserName = first.userName;
                   HXUserData.s_curPassword = first.GetSrcPassword();

                   HXUserData.s_isLogin = first.isLogin;
                   HXUserData.s_curAccountType = first.accountType;


                   if (RentaDexManager.isSdkDebug()) {
                       Log.e("RentaDexSDk", "to  : accountType=" + HXUserData.s_curAccountType + ", isLogin=" + HXUserData.s_isLogin);
                   }
               }
           }
       }
       // onKeyDown searches for the tag "flag", so the fragment in the container must carry it for
       // back handling to reach it.
       getFragmentManager().beginTransaction().add(ResId.getResId("id", "rentadex_activity"), new MultiLoginViewFragment(),"flag").commit();
    }

    //按返回键时由当前界面决定是否处理 (注册和修改密码界面返回登录界面)
    @Override
    public  boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){

            Fragment  fmt= getFragmentManager().findFragmentByTag("flag");
            if( fmt instanceof  HXBaseFragment){
                // A true return means the fragment handled back itself, for example by going from
                // register back to login, so the activity stays open.
                if(((HXBaseFragment)fmt).onBackKey())
                    return  true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(resultCode == 4128) {
            String respCode = intent.getExtras().getString("respCode");
            String respMessage = intent.getExtras().getString("respMessage");
            // Null or empty codes are ignored. "01" shows success and finishes, "00" shows
            // processing and stays open, "-1" shows failure with respMessage appended, and any
            // other code does nothing.
            if (TextUtils.isEmpty(respCode))
                return;
            if ("01".equals(respCode)) {
                Toast.makeText(getApplicationContext(), R.string.rentadex_pay_success, Toast.LENGTH_SHORT).show();
                finish();
            } else if ("00".equals(respCode)) {
                Toast.makeText(getApplicationContext(), R.string.rentadex_pay_dealing, Toast.LENGTH_SHORT).show();
            } else if ("-1".equals(respCode)) {
                Toast.makeText(getApplicationContext(), getString(R.string.rentadex_pay_fail)+respMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
