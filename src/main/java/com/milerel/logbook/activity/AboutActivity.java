/*
 * Shows one fixed web page in a WebView under a toolbar whose up button goes back. onCreate builds
 * the layout, shows the progress indicator and starts loading the page. ProgressChromeClient hides
 * the indicator once loading reaches 100. onStart and onStop report this screen to Google
 * Analytics, and onDestroy detaches and tears down the WebView before the base class is destroyed.
 */
package com.milerel.logbook.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;

public class AboutActivity extends BaseActivity {

    private WebView webView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LooperApplication application = (LooperApplication) getApplication();
        // The returned tracker is not kept; only the call itself is made here.
        application.getTracker(LooperApplication.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_web);

        setSupportActionBar((Toolbar) findViewById(R.id.actionToolbar));

        progressBar = (ProgressBar)findViewById(R.id.actionProgress);
        setProgressVisible(true);

        ActionBar actionBar;

        actionBar = getSupportActionBar();

        // getSupportActionBar can return null, so the up arrow and the title are set only when an
        // action bar exists.
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.menu_about));
        }

        webView = (WebView)findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();

        // Scripts stay off. A wide viewport lets the page's viewport meta tag decide its layout
        // width.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setUseWideViewPort(true);

        // The chrome client only watches progress, while the view client is handed this activity.
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new ErrorWebViewClient(this));

        webView.loadUrl("http://www.app-info.example/about/");
    }


    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }


    @Override
    public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }


    @Override
    protected void onDestroy() {

        // The null check makes teardown run at most once, because the field is cleared at the end
        // of this block.
        if(webView != null) {
            LinearLayout layout;

            layout = (LinearLayout)findViewById(R.id.rootView);

            if(layout != null) {
                // The WebView is taken out of the layout first, so no attached view is left
                // pointing at a destroyed WebView.
                layout.removeView(webView);
            }

            // Stops the load, drops history and cache (disk files too), and loads a blank page, so
            // nothing stays active when destroy() releases the view.
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroy();

            webView = null;
        }

        // Base teardown runs last, after the WebView is already released.
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem a_item) {

        switch(a_item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;

            default:
                break;
        }

        // Returns true for every item, including ones it ignores, so no selection is reported as
        // unhandled.
        return true;
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress runs from 0 to 100, and only the final value hides the indicator. Nothing
            // here shows it again for later loads.
            if(progress >= 100) {
                setProgressVisible(false);
            }
        }
    }

}
