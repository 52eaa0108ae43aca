/*
 * Shows the screen that binds a mailbox to an account from a user name, mailbox, password and
 * verification code. Sending a code goes through the base class's httpRequest, records the send
 * time in the static HXUserData.s_curSendVertifyCodeTime and starts a 120-second countdown on the
 * send button. Binding sends all four fields and returns to LoginViewFragment on success. Replies
 * arrive in httpCallback, which routes by request id to handlers that map the JSON "ret" code to
 * toast messages. Because the send time is static, a recreated screen picks up the remaining
 * countdown in onCreateView.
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

public class BindMailboxFragment  extends HXBaseFragment {

    EditText m_inputUser;//输入的用户名
    EditText m_inputmailbox;//输入的邮箱号
    EditText  m_password;//输入的密码
    EditText m_inputCode;//输入的验证码
    /**
     * This timer drives the send-button countdown, and cancelAutoLoginTimer cancels it and sets it
     * back to null.
     */
    Timer timer = null;
    protected Timer m_autoLoginTimer = null;
    protected Button m_sendCodeButn = null;
    /**
     * Holds the seconds left before another code may be sent. Zero means sending is allowed.
     */
    protected int m_autoRegisterTimes = 0;

    @Override
    public void onDestroy() {
        Log.e("RentaDexSDK", "onDestroy");
        // 清理计时器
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

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All three buttons route to this fragment's onClick through regClickListener.
        View v = inflater.inflate(ResId.getResId("layout","rentadex_login_bind_mailbox"), container, false);
        //注册发送验证码按键的事件监听
        this.regClickListener(v, ResId.getResId("id","rentadex_login_btn_code"));
        //注册返回登陆按键事件监听
        this.regClickListener(v, ResId.getResId("id","rentadex_login_btn_rtn_login"));
        //注册绑定邮箱按键事件监听
        this.regClickListener(v, ResId.getResId("id","rentadex_login_btn_bind"));
        //获取用户名输入框
        m_inputUser = (EditText)v.findViewById(ResId.getResId("id", "rentadex_login_edit_user"));
        //获取邮箱输入框
        m_inputmailbox = (EditText)v.findViewById((ResId.getResId("id", "rentadex_login_edit_mailbox")));
        //获取验证码输入框
        m_inputCode = (EditText)v.findViewById(ResId.getResId("id", "rentadex_login_edit_input_mailbox"));
        //获取密码输入框
        m_password = (EditText)v.findViewById(ResId.getResId("id", "rentadex_bind_edit_password"));

        // This is the same view as the registered send button, and the countdown writes its text.
        m_sendCodeButn = (Button)v.findViewById(ResId.getResId("id","rentadex_login_btn_code"));

        // This must come after m_sendCodeButn is assigned, because both branches change the
        // button.
        CheckVertifyCodeTime();

        return v;
    }

    public void onClick(View v) {
        int id = v.getId();
        // The ids are looked up by name at run time, not as constants, so they are compared with
        // if-else rather than switch.
        if (id == ResId.getResId("id","rentadex_login_btn_code")) {
            onSendCode();
        }else if(id == ResId.getResId("id","rentadex_login_btn_rtn_login")){
            replaceFragment(ResId.getResId("id","rentadex_activity"), new LoginViewFragment());
        } else if (id == ResId.getResId("id","rentadex_login_btn_bind")) {
            onBindMailbox();
        }
    }



    private void onSendCode() {
        // While a countdown is running, a second send is ignored.
        if (m_autoRegisterTimes != 0) {
            return;
        }
        //获得用户名
        String name = m_inputUser.getText().toString();
        //获得邮箱号
        String mailb = m_inputmailbox.getText().toString();
        //获得密码
        String pass = m_password.getText().toString();
        // The empty-string checks are what reject a blank field. All three fields are required.
        if ( (name != null) && (mailb != null)&& (pass != null)
                && !name.equals("") && !mailb.equals("") && !pass.equals("") ) {
            // 发送获取验证码请求
            String url = HXUtil.getSendCodeUrl(getActivity(), name, mailb, pass);
            Log.e("RentaDexSdk ", " send code url : " + url);
            httpRequest(HXUtil.SEND_VERTIFY_CODE, url);
            // 记录发送了发送验证码的时间
            HXUserData.s_curSendVertifyCodeTime = (int) (System.currentTimeMillis()/1000);
            // The first tick runs at once and decrements, so the button first shows 119.
            m_autoRegisterTimes = 120;
            //启动计时器
            StartVertifyCodeTimer();

        }else {
            Log.e("RentaDexSdk", "参数为空");
        }
    }

    private void onBindMailbox() {
        String name = m_inputUser.getText().toString();
        String mailb = m_inputmailbox.getText().toString();
        String pass = m_password.getText().toString();
        String code = m_inputCode.getText().toString();

        // All four fields must be non-empty before the bind request is sent.
        if ( (name != null) && (mailb != null) && (pass != null) && (code != null)
                && !name.equals("") && !mailb.equals("") && !pass.equals("") && !code.equals("") ) {

            String url = HXUtil.getBindMailboxUrl(getActivity(), name, mailb, pass, code);
            Log.e("RentaDexSdk ", " onBindMailbox : " + url);
            httpRequest(HXUtil.BIND_MAILBOX, url);
        }else {
            Log.e("RentaDexSdk", "参数为空");
        }
    }

    @Override
    public void httpCallback(int id, int error, String result) {
        // id is the value given to httpRequest, which the base class passes back here.
        if (id == HXUtil.SEND_VERTIFY_CODE) {
            httpSendCodeCallback(result);
        } else if (id == HXUtil.BIND_MAILBOX) {
            httpBindMailboxCallback(result);
        }
    }

    private void httpSendCodeCallback(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            // getInt throws JSONException if "ret" is missing or not a number. That lands in the
            // catch below, which shows the generic error toast.
            int ret = obj.getInt("ret");
            if (ret == 0) {
                //发送成功
                Toast.makeText(getActivity(), R.string.rentadex_telephone_sendsuccess, Toast.LENGTH_SHORT).show();

            } else if (1 == ret) {
                //账号已经绑定
                Toast.makeText(this.getActivity(), R.string.rentadex_telephone_accountalredybind, Toast.LENGTH_SHORT).show();
            } else if (2 == ret) {
                //密码错误
                Toast.makeText(this.getActivity(), R.string.rentadex_telephone_passwordwrong, Toast.LENGTH_SHORT).show();
            } else if (3 == ret) {
                //号码非法
                Toast.makeText(this.getActivity(), R.string.rentadex_telephone_telnumillegal, Toast.LENGTH_SHORT).show();
            } else if (4 == ret) {
                //重复发送验证码
                Toast.makeText(this.getActivity(), R.string.rentadex_telephone_repeatsendsms, Toast.LENGTH_SHORT).show();
            } else if (5 == ret) {
                //验证码发送失败
                Toast.makeText(this.getActivity(), R.string.rentadex_telephone_smssendfail, Toast.LENGTH_SHORT).show();
            } else if (-1 == ret) {
                //参数错误
                Toast.makeText(this.getActivity(), R.string.rentadex_telephone_paramwrong, Toast.LENGTH_LONG).show();
            } else {
                //发生未知错误
                Toast.makeText(this.getActivity(), R.string.rentadex_telephone_othererror, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this.getActivity(), R.string.rentadex_telephone_othererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On ret 0 the screen returns to login. A reply that fails JSON parsing only prints the trace
     * here, with no toast.
     */
    private void httpBindMailboxCallback(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            int ret = obj.getInt("ret");
            Log.e("RentaDexSdk", "ret : " + ret);
            if (ret == 0) {
                //绑定成功
                Toast.makeText(getActivity(), R.string.rentadex_telephone_bindsuccess, Toast.LENGTH_SHORT).show();
                //跳转到登陆界面
                replaceFragment(ResId.getResId("id", "rentadex_activity"), new LoginViewFragment());

            } else if (1 == ret) {
                //绑定过程中非法参数错误
                Toast.makeText(this.getActivity(), R.string.rentadex_telephone_illegalpamerror, Toast.LENGTH_SHORT).show();
            } else if (2 == ret) {
                //绑定过程中密码错误
                Toast.makeText(this.getActivity(), R.string.rentadex_telephone_passworderror, Toast.LENGTH_SHORT).show();
            } else if (3 == ret) {
                //绑定过程中号码非法
                Toast.makeText(this.getActivity(), R.string.rentadex_telephone_phonenumillegal, Toast.LENGTH_SHORT).show();
            } else if (4 == ret) {
                //绑定过程中验证码已经过期，请重新获取验证码
                Toast.makeText(this.getActivity(), R.string.rentadex_telephone_yzmtimeover, Toast.LENGTH_SHORT).show();
            } else if (-1 == ret) {
                //绑定过程中需添加的号码已经有绑定账号
                Toast.makeText(this.getActivity(), R.string.rentadex_telephone_alreadybindphone, Toast.LENGTH_LONG).show();
            } else {
                //发生未知的错误
                Toast.makeText(this.getActivity(), R.string.rentadex_telephone_othererror, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 检查发送验证码的时间
    private void CheckVertifyCodeTime() {
        // A positive stamp means a code was sent in this process and its countdown never reached
        // zero.
        if (HXUserData.s_curSendVertifyCodeTime > 0) {
            // 还在冷却时间
            int curTimes = (int) (System.currentTimeMillis()/1000);
            // For example, a send at 1000 s and a current time of 1030 s leave 90 seconds. If more
            // than 120 s have passed the value is zero or less, and the first tick resets
            // everything to the no-cooldown state.
            m_autoRegisterTimes = 120 - (curTimes - HXUserData.s_curSendVertifyCodeTime);
            StartVertifyCodeTimer();
        } else {
            //无冷却时间
            cancelAutoLoginTimer();
        }
    }

    private void StartVertifyCodeTimer() {

        // 开启验证码倒计时
        timer = new Timer();
        // The task is scheduled with delay 0 and period 1000, and each run takes one from the
        // seconds left.
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Log.e("RentaDexSDK", "Thread : " + Thread.currentThread());

                m_autoRegisterTimes--;
                // When the count reaches zero it is clamped there, and the static stamp is cleared
                // so a later screen starts without a cooldown.
                if (m_autoRegisterTimes <= 0) {

                    // 避免重复清理
                    m_autoRegisterTimes = 0;
                    HXUserData.s_curSendVertifyCodeTime = 0;
                    // Unlike the branch below, this line does not check m_sendCodeButn for null.
                    m_sendCodeButn.setText(getString(R.string.rentadex_send_vertify_code_hint));
                    cancelAutoLoginTimer();
                } else {
                    if (m_sendCodeButn != null) {
                        m_sendCodeButn.setText(m_autoRegisterTimes + getString(R.string.rentadex_telephone_aftersecondresend));
                        // The button stays disabled while counting. cancelAutoLoginTimer enables
                        // it again.
                        m_sendCodeButn.setEnabled(false);
                    }
                }

            }
        }, 0, 1000);

    }

    /**
     * Resets the count, enables the button with its hint text and cancels both timers. It is
     * called when the countdown ends, on destroy, and at view creation when there is no cooldown.
     * It uses m_sendCodeButn without a null check, so it relies on onCreateView having run.
     */
    private void cancelAutoLoginTimer() {
        m_autoRegisterTimes = 0;
        m_sendCodeButn.setEnabled(true);
        m_sendCodeButn.setText(getString(R.string.rentadex_send_vertify_code_hint));
        if (m_autoLoginTimer != null) {
            m_autoLoginTimer.cancel();
            m_autoLoginTimer = null;
        }
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        return;
    }
}
