/*
 * Robolectric tests for WebActivity and AboutActivity: the page title and loaded URL, how a load
 * error is reported, and a PDF download handed to DownloadManager. The download is opened through
 * a content URI once a matching ACTION_DOWNLOAD_COMPLETE broadcast arrives. Other and failed
 * downloads are ignored, the completion receiver is released, and a dialog appears when no app can
 * show an already saved PDF. start() builds the launch intent and open() also runs the activity
 * through setup; complete() sets a download's status in the shadow DownloadManager and then sends
 * the broadcast.
 */
package com.milerel.logbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.milerel.logbook.BoundApp;
import com.milerel.logbook.R;
import com.milerel.logbook.activity.dialog.ShowDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The about page and the web page / PDF viewer */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume, so its WebView has already
     * loaded the URL when this returns.
     */
    private WebActivity open(String url) throws Exception {
        return start(url).setup().get();
    }

    /**
     * Clears BoundApp's caches first so each test builds its activity from fresh state; the extras
     * below are the title resource and URL the activity reads.
     */
    private ActivityController<WebActivity> start(String url) throws Exception {
        BoundApp.resetCaches();
        // FileProvider's external-path root: the storage that holds the public Download folder
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Intent intent = new Intent(app, WebActivity.class);
        intent.putExtra("com.milerel.logbook.titleId", R.string.menu_about);
        intent.putExtra("com.milerel.logbook.Url", url);
        return Robolectric.buildActivity(WebActivity.class, intent);
    }

    @Test
    public void showsThePageUnderItsTitleAndTellsALoadError() throws Exception {
        File page = File.createTempFile("page", ".html");
        WebActivity web = open(page.toURI().toString());
        WebView view = web.findViewById(R.id.webView);

        assertEquals(app.getText(R.string.menu_about), web.getSupportActionBar().getTitle());
        assertEquals(page.toURI().toString(), shadowOf(view).getLastLoadedUrl());

        // Calls the WebView client's error callback as WebView itself would on a failed load; the
        // description is what the user is expected to see.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_CONNECTION_REFUSED", page.toURI().toString());
        // Runs the posted work so the error text is in the view tree before it is searched.
        BoundApp.idle();
        assertTrue(BoundApp.texts(web.getWindow().getDecorView()).contains("Oh no! net::ERR_CONNECTION_REFUSED"));
    }

    @Test
    public void downloadsAPdfAndOpensItWhenTheDownloadIsComplete() throws Exception {
        WebActivity web = open("http://localhost:8080/report");
        WebView view = web.findViewById(R.id.webView);

        // The filename comes from the Content-Disposition value, which is why the toast below
        // names "report.pdf"; the user agent is empty and the length is 100.
        shadowOf(view).getDownloadListener().onDownloadStart("http://localhost:8080/report.pdf", "",
                "attachment; filename=\"report.pdf\"", "application/pdf", 100);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(String.format(app.getString(R.string.common_downloading), "report.pdf"), ShadowToast.getTextOfLatestToast());

        // The first enqueued request has id 0 in the shadow DownloadManager, so this marks that
        // download successful and broadcasts its id.
        complete(0, DownloadManager.STATUS_SUCCESSFUL);

        // The started intent wraps the viewer intent in EXTRA_INTENT.
        Intent viewer = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", viewer.getType());
        // The file is served through the provider's "downloads" path, under the external storage
        // root set in start().
        assertEquals("content://com.milerel.logbook.provider/downloads/report.pdf", viewer.getData().toString());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // After the PDF has opened, no receiver for download completion is left registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    @Test
    public void anotherOrAFailedDownloadOpensNothingAndLeavingReleasesTheReceiver() throws Exception {
        // The controller is kept so the lifecycle can be driven to destroy at the end.
        ActivityController<WebActivity> controller = start("http://localhost:8080/report").setup();
        WebActivity web = controller.get();
        DownloadListener listener = shadowOf((WebView) web.findViewById(R.id.webView)).getDownloadListener();
        listener.onDownloadStart("http://localhost:8080/a.pdf", "", "attachment; filename=\"a.pdf\"", "application/pdf", 100);
        listener.onDownloadStart("http://localhost:8080/b.pdf", "", "attachment; filename=\"b.pdf\"", "application/pdf", 100);

        // No request has id 7, so complete() sets no status and only broadcasts the foreign id.
        complete(7, DownloadManager.STATUS_SUCCESSFUL); // a download of another app
        complete(0, DownloadManager.STATUS_FAILED);
        assertNull(shadowOf(web).getNextStartedActivity());

        // Leaving the activity must unregister the receiver even though no download finished
        // successfully.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    private void complete(long id, int status) {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Ids without a shadow request are still broadcast, which lets tests send completions for
        // downloads of other apps.
        if (shadowOf(downloads).getRequest(id) != null) {
            shadowOf(shadowOf(downloads).getRequest(id)).setStatus(status);
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        BoundApp.idle();
    }

    @Test
    public void aSavedPdfWithoutAViewerAppShowsTheNoReaderDialog() throws Exception {
        // The PDF already sits in the public Download folder before the download starts.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "old.pdf");
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        WebActivity web = open("http://localhost:8080/report");
        // With activity checking on, a startActivity that no installed app resolves fails, so
        // there is no PDF viewer here.
        shadowOf(web.getApplication()).checkActivities(true);

        shadowOf((WebView) web.findViewById(R.id.webView)).getDownloadListener().onDownloadStart(
                "http://localhost:8080/old.pdf", "", "attachment; filename=\"old.pdf\"", "application/pdf", 100);

        Intent dialog = shadowOf(web).getNextStartedActivity();
        assertEquals(ShowDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(13, dialog.getIntExtra("com.milerel.logbook.commandId", 0));
    }

    @Test
    public void aboutShowsItsPageAndAToastOnALoadError() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WebView view = about.findViewById(R.id.webView);

        assertEquals(app.getText(R.string.menu_about), about.getSupportActionBar().getTitle());
        // The failing URL passed is the page the About screen actually loaded; here the error
        // shows as a toast rather than in the page.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(view).getLastLoadedUrl());
        assertEquals("Oh no! net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }
}
