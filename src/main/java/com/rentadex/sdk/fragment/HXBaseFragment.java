/*
 * Base fragment for the SDK screens. It registers itself as the click listener for views, swaps
 * fragments in the activity, runs one HTTP GET at a time through HXUtil, and shows an optional
 * full-screen wait dialog. Subclasses override onClick, httpCallback, onClickWaitDialog and
 * onBackKey, whose defaults do nothing or return false. Only the latest request's callback is kept
 * in m_httpCallback, and it is disconnected from HXHttpHandler on destroy or when the wait
 * dialog's button cancels it.
 */
package com.rentadex.sdk.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentadex.sdk.Util.HXHttpHandler;
import com.rentadex.sdk.Util.HXUtil;
import com.rentadex.sdk.Util.ResId;

public class HXBaseFragment extends Fragment implements View.OnClickListener {
    protected Dialog        m_waitDialog     = null;
    protected TextView      m_waitDescText   = null;
    /**
     * When true, a reply closes the wait dialog before the subclass's httpCallback runs.
     */
    protected boolean       m_isAutoCloseWait = true;
    /**
     * Holds the one pending request's callback, or null when none is pending.
     */
    protected HXUtil.HttpCallback  m_httpCallback = null;

    @Override
    public void onDestroy() {

        clearWaitDialog();

        // Disconnecting here stops a late reply from reaching a destroyed fragment.
        if (m_httpCallback != null) {
            HXHttpHandler.disconnect(m_httpCallback);
            m_httpCallback = null;
        }

        super.onDestroy();
    }

    public FragmentTransaction beginTransaction() {
        // The fragment must be attached, because getActivity is used without a null check.
        return getActivity().getFragmentManager().beginTransaction();
    }

    public void replaceFragment(int containerId, Fragment fragment) {
        // Every replaced fragment gets the tag "flag". commit schedules the change rather than
        // running it immediately.
        beginTransaction().replace(containerId, fragment, "flag")
                .commit();
    }

    public void regClickListener(View v, int id) {
        View item = v.findViewById(id);
        // The id must exist inside v, or item is null and this throws.
        item.setOnClickListener(this);
    }

    public void onClick(View v) {

    }

    public void httpRequest(int id, String url) {
        // Starting a new request disconnects the previous one, so only the newest reply is
        // delivered.
        if (m_httpCallback != null) {
            HXHttpHandler.disconnect(m_httpCallback);
        }

        m_httpCallback = new HXUtil.HttpCallback() {
            @Override
            public void httpCallback(int id, int error, String result) {
                // The field is cleared before dispatch, so the handler can start a new request
                // without disconnecting the one that just finished.
                m_httpCallback = null;
                try {
                    if (m_isAutoCloseWait) {
                        clearWaitDialog();
                    }
                    HXBaseFragment.this.httpCallback(id, error, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        HXUtil.httpGet(id, url, m_httpCallback);
    }

    /**
     * 功能说明：提供等待信息显示框.
     *
     */
    public void createWaitDialog(String strDesc, String strBtnText) {
        // Any open dialog is closed first, so at most one exists.
        clearWaitDialog();

        m_waitDialog = new Dialog(
                this.getActivity(),
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResId.getResId("layout", "rentadex_wait_view"),
                null);
        m_waitDescText = (TextView) view
                .findViewById(ResId.getResId("id", "rentadex_wait_text"));
        m_waitDescText.setTextSize(10);

        // A null or empty description shows the default string resource.
        if (strDesc == null || strDesc.equals("")) {
            m_waitDescText.setText(ResId.getResId("string", "rentadex_wait_desc"));
        } else {
            m_waitDescText.setText(strDesc);
        }

        Button btn = (Button)view
                .findViewById(ResId.getResId("id", "rentadex_wait_btn_cancel"));
        // A null button text hides the button. An empty text shows the default label.
        if (strBtnText == null) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
            btn.setTextSize(10);
            if (strBtnText.equals("")) {
                btn.setText(ResId.getResId("string", "rentadex_wait_btn_text"));
            } else {
                btn.setText(strBtnText);
            }
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearWaitDialog();
                    // A subclass returns true to keep the request running. The default false
                    // disconnects the pending request.
                    if (!HXBaseFragment.this.onClickWaitDialog(v)) {
                        if (m_httpCallback != null) {
                            HXHttpHandler.disconnect(m_httpCallback);
                            m_httpCallback = null;
                        }
                    }
                }
            });
        }
        m_waitDialog.setContentView(view);
        // The dialog is not cancelable, so the back key cannot dismiss it. Only clearWaitDialog or
        // the button can.
        m_waitDialog.setCancelable(false);
        m_waitDialog.show();
    }

    public void clearWaitDialog() {
        if (m_waitDialog != null) {
            m_waitDescText = null;
            m_waitDialog.dismiss();
            m_waitDialog = null;
        }
    }

    public void httpCallback(int id, int error, String result) {

    }

    public boolean onClickWaitDialog(View v) {

        return false;
    }

    public boolean onBackKey() {

        return false;
    }

}
