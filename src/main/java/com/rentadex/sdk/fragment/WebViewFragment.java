/*
 * Shows a full-screen in-app browser with a return button above it, built entirely in code.
 * onCreateView builds the layout and configures the WebView, onStart loads s_loadUrl the first
 * time the fragment starts, and onDestroy tears the WebView down. Tapping the return button
 * finishes the host activity. Because s_loadUrl is static, it is shared by every instance and must
 * be set before a fragment starts to take effect.
 */
package com.rentadex.sdk.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.rentadex.sdk.Util.ResId;

public class WebViewFragment extends HXBaseFragment {
	// WebView加载的Url
	public static String s_loadUrl = "http://www.baidu.com";

    protected WebView m_webView = null;
    protected LinearLayout m_webViewLayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = null;
        try
        {
            // Vertical orientation stacks the return button above the WebView.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            m_webViewLayout = new LinearLayout(getActivity());
            m_webViewLayout.setLayoutParams(layoutParams);
            m_webViewLayout.setOrientation(LinearLayout.VERTICAL);
            m_webViewLayout.setBackgroundColor(Color.WHITE);

            // The params variable is reused for the button, which keeps its natural size at the
            // top-left with no margins.
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.LEFT;
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;

            // 加入返回按钮到顶部左边
            Button returnBtn = new Button(getActivity());
            returnBtn.setBackgroundResource(ResId.getResId("drawable", "rentadex_btn_return"));
            returnBtn.setLayoutParams(layoutParams);
            // Routes taps to onClick below.
            returnBtn.setOnClickListener(this);
            m_webViewLayout.addView(returnBtn);

            // 加入WebView控件
            m_webView = new WebView(getActivity().getApplicationContext());
            m_webViewLayout.addView(m_webView);
            // Every link is loaded in this same WebView and reported as handled, so navigation
            // stays inside the fragment.
            m_webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });

            // 关闭缓存
            WebSettings webSettings = m_webView.getSettings();
            // Every load goes to the network instead of using cached copies.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setJavaScriptEnabled(true);
            view = m_webViewLayout;
        }
        catch (Exception e)
        {
            // Any failure while building the views leaves the fragment with a null view, so it
            // shows no UI.
            e.printStackTrace();
            view = null;
        }
        
        return view;
    }

    @Override
    public void onStart() {
        // Only the first start loads s_loadUrl; returning to the fragment keeps the page the user
        // navigated to.
        if (m_webView.getUrl() == null)
            m_webView.loadUrl(s_loadUrl);
        super.onStart();
    }
	
	@Override
	public void onDestroy() {
		// Detaches the WebView from its parent and stops any load before destroying it, then drops
		// both references so the fragment keeps no destroyed views.
		m_webViewLayout.removeAllViews();
		m_webView.stopLoading();
		m_webView.removeAllViews();
		m_webView.destroy();
		m_webViewLayout = null;		
		m_webView = null;
		super.onDestroy();
	}
	
	// 处理点击事件
	@Override
	public void onClick(View view) {
		// Closes the whole host activity, not just this fragment.
		getActivity().finish();
	}
}
