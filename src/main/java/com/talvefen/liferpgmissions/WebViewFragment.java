package com.talvefen.liferpgmissions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Shows one web page. Links open inside the view, and back steps through its history first.
 */
public class WebViewFragment extends Fragment {
    private static final String ARG_URL = "url";
    private WebView mWebView;

    public static WebViewFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getArguments().getString(ARG_URL));
        return mWebView;
    }

    /**
     * @return true when the page went back in its history, false when the host should handle back
     */
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }
}
