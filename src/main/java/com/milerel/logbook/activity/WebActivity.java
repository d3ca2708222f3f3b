/*
 * Shows a web page given by URL in the launching intent, with JavaScript off, and turns file
 * downloads into PDF views. A download whose file name is already in the public Downloads folder
 * is opened at once; otherwise it is queued with DownloadManager and a DownloadCompleteReceiver
 * opens the saved file when that download finishes. The downloading flag links the three inner
 * classes: DownloadHandler sets it, ProgressClient leaves the progress bar visible while it is
 * set, and the receiver clears it. downloadReceivers keeps every receiver that is still registered
 * so onDestroy can unregister the ones whose download never completed.
 */
package com.milerel.logbook.activity;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.milerel.logbook.LooperApplication;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.dialog.ShowDialogActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WebActivity extends BaseActivity {
	private WebView webView;
	/**
	 * While true, page load completion does not hide the progress bar.
	 */
	private boolean downloading;
	/**
	 * Receivers are added on registration and removed when they handle their own download, so the
	 * list holds only the ones still registered.
	 */
	private final List<BroadcastReceiver> downloadReceivers = new ArrayList<>();
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LooperApplication app = (LooperApplication)getApplication();
		// The tracker is fetched here but its return value is not kept.
		app.getTracker(LooperApplication.TrackerId.APP_TRACKER);

		setContentView(R.layout.activity_web);
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolbar);
		setSupportActionBar(toolbar);

		progressBar = (ProgressBar)findViewById(R.id.actionProgress);
		setProgressVisible(true);

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		webView = (WebView)findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(false);
		webSettings.setUseWideViewPort(true);

		webView.setWebChromeClient(new ProgressClient());
		webView.setWebViewClient(new PageClient());
		webView.setDownloadListener(new DownloadHandler());

		// The first intent goes through the same path as later ones; webView must already be set
		// at this point because onNewIntent loads into it.
		onNewIntent(getIntent());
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
		// The WebView is taken out of the layout before destroy and its loading, history and cache
		// are cleared, so nothing is left attached to the view tree.
		if (webView != null) {
			LinearLayout layout = (LinearLayout)findViewById(R.id.rootView);
			if (layout != null) {
				layout.removeView(webView);
			}
			webView.stopLoading();
			webView.clearHistory();
			webView.clearCache(true);
			webView.loadUrl("about:blank");
			webView.removeAllViews();
			webView.destroy();

			webView = null;
		}
		// Runs after the WebView is removed, so the recursive teardown does not reach the
		// destroyed view.
		recycleViews(findViewById(R.id.rootView));
		// Unregisters receivers whose download had not finished; receivers that finished have
		// already left the list.
		for (BroadcastReceiver receiver : downloadReceivers) {
			unregisterReceiver(receiver);
		}

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A missing or zero title id leaves the current title as it is.
		int titleId = intent.getIntExtra("com.milerel.logbook.titleId", 0);
		if (actionBar != null) {
			if (titleId > 0) {
				actionBar.setTitle(getText(titleId));
			}
		}
		// The URL extra is loaded as given, with no check.
		String url = intent.getStringExtra("com.milerel.logbook.Url");
		webView.loadUrl(url);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return true;
	}

	/**
	 * Back first steps through the WebView's history and closes the screen only when there is no
	 * earlier page.
	 */
	@Override
	public void onBackPressed() {
		if (webView.canGoBack())
			webView.goBack();
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Hands a local PDF to another app through a content URI, so the file is never exposed as a
	 * raw path.
	 */
	private void openPdf(final String filename) {
		File file = new File(filename);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority string must match a FileProvider declared for the app, or getUriForFile
		// throws.
		Uri pdfUri = FileProvider.getUriForFile(getApplicationContext(),
				"com.milerel.logbook.provider", file);
		intent.setDataAndType(pdfUri, "application/pdf");
		// The read grant lets the receiving app open the content URI, and NO_HISTORY keeps the
		// viewer out of the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

		Intent target;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			target = Intent.createChooser(intent, Intent.ACTION_OPEN_DOCUMENT);
		} else {
			target = Intent.createChooser(intent, Intent.ACTION_GET_CONTENT);
			target.addCategory(Intent.CATEGORY_OPENABLE);
		}
		try {
			startActivity(target);
		} catch (ActivityNotFoundException e) {
			// When no app can show the PDF, ShowDialogActivity is started with command id 13.
			Intent dialog = new Intent(this, ShowDialogActivity.class);
			dialog.setAction("com.milerel.logbook.commandId");
			dialog.putExtra("com.milerel.logbook.commandId", 13);
			startActivity(dialog);
		}
	}

	/**
	 * The first overload is the older, deprecated callback; the second takes a request and error
	 * object. Both hide the progress bar, but the second shows its message only above API level M.
	 */
	private class PageClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			setProgressVisible(false);
			String text = "Oh no! " + description;
			showSnackbar(findViewById(R.id.rootView), text);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			CharSequence text;
			setProgressVisible(false);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				text = "Oh no! " + error.getDescription();
				showSnackbar(findViewById(R.id.rootView), text);
			}
		}
	}

	private class ProgressClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// At 100 percent the page is loaded; the bar stays visible while a download is
			// running.
			if (progress >= 100) {
				if (!downloading) {
					setProgressVisible(false);
				}
			}
		}
	}

	private class DownloadHandler implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

			// The default name document.pdf is used when the header gives no usable file name.
			String target = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).toString();
			String filename = "document.pdf";
			String filepath;

			// Attempt to extract the real filename from content-disposition header
			int pos = contentDisposition.indexOf("filename=\"");
			// Without filename=" in the header, the existing-file check is skipped and the
			// download always starts.
			if (pos > -1) {

				// Skips past the 10 characters of filename=" to the start of the name.
				pos += 10;
				// For the header attachment; filename="trip.pdf", the remainder trip.pdf" loses
				// its quotes to give trip.pdf; getName then removes any directory part, so a name
				// with slashes cannot point outside Downloads.
				String name = new File(contentDisposition.substring(pos).replaceAll("\"", "")).getName();
				// An empty name, "." or ".." is rejected and the default stays.
				if (!name.isEmpty() && !name.equals(".") && !name.equals("..")) {
					filename = name;
				}
				filepath = target + File.separator + filename;

				// If the file exists already, open it
				File localFile = new File(filepath);
				// An existing file of that name is opened instead of being downloaded again.
				if (localFile.exists()) {
					openPdf(filepath);
					return;
				}
			}

			// Download the file and open it when complete
			DownloadCompleteReceiver receiver = new DownloadCompleteReceiver();
			// The receiver is registered and tracked before the download is enqueued.
			registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			downloadReceivers.add(receiver);
			Uri uri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// On KitKat and later the file is offered to the media scanner and a notification
			// stays once the download completes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			}
			// DownloadManager may save under another name if this one is taken, which is why the
			// receiver reads the actual path back.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
			DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
			// Without a DownloadManager nothing is enqueued and downloadId stays -1.
			if (dm != null) {
				receiver.downloadId = dm.enqueue(request);
			}

			String text = getText(R.string.common_downloading).toString();
			String toast = String.format(text, filename);
			showToast(toast);
			// Set after enqueueing, so ProgressClient keeps the bar visible until the receiver
			// clears it.
			downloading = true;
			setProgressVisible(true);
		}
	}

	/**
	 * One instance per download; it waits for the completion broadcast that carries its own id.
	 */
	private class DownloadCompleteReceiver extends BroadcastReceiver {
		/**
		 * -1 until enqueue returns the real id.
		 */
		private long downloadId = -1;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this receiver's own download counts. It clears the download flag and opens the
			// file that DownloadManager saved, which may carry another name than the one asked for;
			// a failed download opens nothing.
			if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
				return;
			}
			// A receiver handles its single download and then removes itself, so it is not
			// unregistered again in onDestroy.
			unregisterReceiver(this);
			downloadReceivers.remove(this);
			downloading = false;
			setProgressVisible(false);
			DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId));
			// The saved location is read as a URI string and reduced to its path before being
			// passed to openPdf.
			if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
				openPdf(Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
			}
			cursor.close();
		}
	}

}
