/*
 * Reports WebView load errors to a BaseActivity by hiding its progress bar and showing a toast.
 * The request-based callback and the older errorCode-based callback do the same thing, and a null
 * listener makes both do nothing.
 */
package com.milerel.logbook.activity;

import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class ErrorWebViewClient extends WebViewClient
{
  private final BaseActivity listener;

  ErrorWebViewClient(BaseActivity listener)
  {
    this.listener = listener;
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
  {
    if (listener != null)
    {
      // hide the progress bar
      listener.setProgressVisible(false);

      // WebResourceError.getDescription needs API 23, so older devices get the toast without a
      // description.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
        listener.showToast("Oh no! " + error.getDescription());
      }
      else
      {
        listener.showToast("Oh no!");
      }
    }
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    if (listener != null)
    {
      // hide the progress bar
      listener.setProgressVisible(false);
      listener.showToast("Oh no! " + description);
    }
  }
}
