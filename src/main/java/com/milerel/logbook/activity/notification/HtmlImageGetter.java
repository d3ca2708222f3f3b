/*
 * Supplies inline images for Android's Html text rendering. For each image source it returns an
 * empty placeholder drawable at once, while a background task downloads the image from the
 * configured base URL plus the source path. When the download finishes, the task scales the image
 * to maxHeight and gives the placeholder those bounds and the image. It then makes the hosting
 * view lay out and redraw so the picture appears. The placeholder and its task share only the
 * drawable field, which is written on the UI thread after the download.
 */
package com.milerel.logbook.activity.notification;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class HtmlImageGetter implements Html.ImageGetter {

	/**
	 * Host view that is refreshed after each image arrives; for a TextView its text is reset so
	 * the spans are measured again.
	 */
	private final View view;
	/**
	 * Target height in pixels; each image is scaled so its height equals this and its width keeps
	 * the aspect ratio.
	 */
	private final int maxHeight;

	HtmlImageGetter(View view, int maxHeight) {
		this.view = view;
		this.maxHeight = maxHeight;
	}

	@Override
	public Drawable getDrawable(String source) {
		ProxyDrawable drawableProxy = new ProxyDrawable();

		// The source is appended to the base URL unchanged, so sources are treated as paths
		// relative to it.
		new ImageDownloadTask(drawableProxy).execute(new String[]{AppConfig.getBaseUrl() + source});

		return drawableProxy;
	}

	private class ImageDownloadTask extends AsyncTask {

		private final ProxyDrawable holder;

		ImageDownloadTask(ProxyDrawable holder) {
			this.holder = holder;
		}

		/**
		 * Runs on the worker thread through doInBackground, and only the first URL is used.
		 */
		protected Drawable load(String... urls) {
			return fetchDrawable(urls[0]);
		}

		/**
		 * Runs on the UI thread through onPostExecute, so the placeholder and the view are changed
		 * only there.
		 */
		protected void setDrawable(Drawable result) {
			if (result != null) {
				int tH = result.getIntrinsicHeight();
				int tW = result.getIntrinsicWidth();

				if ( maxHeight != tH ) {
					// Width is scaled by the same factor as height: a 400 by 200 image with
					// maxHeight 100 becomes 200 by 100, and integer division truncates any
					// remainder.
					tW = tW * maxHeight / tH;
					tH = maxHeight;
				}

				// The placeholder has no size until this point; its new bounds take effect when
				// the text is laid out again.
				holder.setBounds(0, 0, tW, tH);
				holder.drawable = result;

				if (view instanceof TextView) {
					((TextView) view).setText(((TextView) view).getText());
				}
				view.invalidate(); // redraw the view showing the image
			}
		}



		@Override
		protected Object doInBackground(Object[] params) {
			return load((String[]) params);
		}


		@Override
		protected void onPostExecute(Object drawable) {
			setDrawable((Drawable)drawable);
		}


		private Drawable fetchDrawable(String urlString) {
			try {
				Drawable drawable = Drawable.createFromStream(((InputStream)openStream(urlString)), "src");

				int tH = drawable.getIntrinsicHeight();
				int tW = drawable.getIntrinsicWidth();

				if ( maxHeight != tH ) {
					tW = tW * maxHeight / tH;
					tH = maxHeight;
				}

				drawable.setBounds(0, 0, tW, tH);

				return drawable;
			} catch (Exception e) {
				// Any failure in connecting, reading or decoding is logged and becomes null, which
				// setDrawable ignores, so the placeholder stays blank.
				Logger.logWarning("Exception: " + e.toString());

				return null;
			}
		}


		private InputStream openStream(String urlString) throws IOException {
			URL url = new URL(urlString);
			URLConnection connection;
			connection = url.openConnection();
			connection.connect();
			InputStream responseStream = connection.getInputStream();

			return responseStream;
		}
	}

	// Placeholder that draws the downloaded image once it is available
	private class ProxyDrawable extends BitmapDrawable {

		Drawable drawable;

		@Override
		public void draw(Canvas canvas) {
			if (drawable != null) {
				drawable.draw(canvas);
			}
		}
	}
}
