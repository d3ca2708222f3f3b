/*
 * Supplies the context, cookie store and language that clients and request threads read.
 */
package com.milerel.logbook.service.protocol;

import android.content.Context;

public interface RequestHost {

	public Context getContext();

	public void setCookie(String cookie, long time);

	public String getCookie();

	public String getLanguage2();

}
