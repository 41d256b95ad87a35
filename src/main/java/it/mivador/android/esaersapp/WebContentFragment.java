/*
 * Displays a single URL in a WebView and decides where followed links open. newInstance stores the
 * URL in the fragment arguments; onCreate reads it back, or from saved state, and flags it as
 * local when it does not start with "http". The WebView is configured and loaded in onCreateView,
 * and its state plus the URL are written in onSaveInstanceState. A WebViewClient set in
 * loadWebView rewrites PDF links and sends remote links from local pages to a new WebActivity.
 */
package it.mivador.android.esaersapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web content fragment.
 */
public class WebContentFragment extends Fragment {

    WebView _web_view;


	private static final String TAG = "WebContentFragment";
    private String mUrl;
    /**
     * True for any URL not beginning with "http", such as bundled asset pages; it decides whether
     * followed remote links leave this WebView.
     */
    private boolean mIsLocalContent;


    public static WebContentFragment newInstance(String url) {

        WebContentFragment fragment = new WebContentFragment();

        Bundle args = new Bundle();
        args.putString("url", url);

        fragment.setArguments(args);

        return fragment;

    }

    public WebContentFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {

            // Restore last state
            mUrl = savedInstanceState.getString("url");
        } else {
            // The arguments come from newInstance; a null URL would fail at startsWith below.
            mUrl = getArguments().getString("url");
        }

        mIsLocalContent = !mUrl.startsWith("http");
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_web_content, container, false);
        _web_view = (WebView) v.findViewById(R.id.webContentView);


        _web_view.getSettings().setUseWideViewPort(true);
        _web_view.getSettings().setLoadWithOverviewMode(true);
        _web_view.getSettings().setBuiltInZoomControls(true);
        _web_view.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Keeps pinch zoom while hiding the on-screen zoom buttons, a setting available from
            // Honeycomb on.
            _web_view.getSettings().setDisplayZoomControls(false);
        }
        // The page is loaded here. onStart loads it again only while the view has no history, so
        // a page the user reached, or a restored one, stays.
        loadWebView();

        if (savedInstanceState != null) {
            _web_view.restoreState(savedInstanceState);
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        if (_web_view.copyBackForwardList().getSize() == 0)
            loadWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        try {
            // The lookup runs inside try so that a missing view, for example when getView returns
            // null, skips saving WebView state while the URL is still stored.
            WebView _web_view = (WebView) getView().findViewById(R.id.webContentView);
            _web_view.saveState(outState);
        } catch (Exception e) { }

        outState.putString("url", mUrl);

        Log.d(TAG, "onSaveInstanceState");
    }

    private void loadWebView() {
        _web_view.loadUrl(mUrl);

        _web_view.setWebViewClient( new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // PDF files are shown through the Google Docs viewer
                if (url.endsWith(".pdf")) {
                    if (!url.startsWith("http")) {
                        url = "https://docs.google.com/gview?embedded=true&url=" + "http://files.ersapp.example/webiphone/ERSApp/pdf/" + url.replace("file:///android_asset/html/","");
                    } else {
                        url = "https://docs.google.com/gview?embedded=true&url=" + url;
                    }

                }

                // Remote content linked from local pages is opened in a dedicated activity.
                // The Mission fragment opens a full page site. Open it in a dedicated activity.
                if (mIsLocalContent && url.startsWith("http")) {
                    // The rewritten PDF address starts with https, so from a local page a PDF link
                    // also ends up in a new WebActivity. FLAG_ACTIVITY_SINGLE_TOP avoids starting
                    // a second copy when one is already on top of the stack.
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("URL", url);
                    intent.putExtra("Title", "Mission");
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    view.loadUrl(url);
                }
                // Return true indicates that webview is being taken charge by the client
                return true;
            }
        });
    }
}
