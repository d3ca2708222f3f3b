package com.milerel.logbook.service.protocol;

import android.content.Context;

public interface RequestHost {

	public Context getContext();

	public void reportProgress(String message, long total);

	public String getCookie();

	public String getLanguage2();

}
