package com.pribezo.splcam;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.webview.QMUIWebView;
import com.qmuiteam.qmui.widget.webview.QMUIWebViewClient;
import com.qmuiteam.qmui.widget.webview.QMUIWebViewContainer;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/**
 * Web page screen: shows the page of the EXTRA_URL extra, with the EXTRA_TITLE extra in the top
 * bar and a back button that closes the screen.
 */
public class Wwwww extends AppCompatActivity {

    QMUITopBarLayout mTopBar;
    QMUIWebViewContainer mWebViewContainer;
    ProgressBar mProgressBar;
    QMUIWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        QMUIStatusBarHelper.translucent(this);

        mTopBar = findViewById(R.id.topbar);
        mWebViewContainer = findViewById(R.id.webview_container);
        mProgressBar = findViewById(R.id.progress_bar);

        Bundle bundle = getIntent().getExtras();
        initTopBar(bundle.getString("EXTRA_TITLE"));

        mWebView = new QMUIWebView(this);
        mWebViewContainer.addWebView(mWebView, false);
        // Links open in this web view, not in a browser.
        mWebView.setWebViewClient(new QMUIWebViewClient(false, false));
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar shows the loading progress and goes away when the page is loaded.
                mProgressBar.setProgress(newProgress);
                mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        mWebView.loadUrl(bundle.getString("EXTRA_URL"));
    }

    @Override
    protected void onDestroy() {
        // Removes and destroys the web view.
        mWebViewContainer.destroy();
        super.onDestroy();
    }

    private void initTopBar(String title) {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTopBar.setTitle(title);
    }
}
