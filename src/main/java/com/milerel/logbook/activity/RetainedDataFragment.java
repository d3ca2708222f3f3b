/*
 * Holds a Bundle in a fragment that setRetainInstance keeps across configuration changes, so data
 * given to setData survives activity recreation; getData returns whatever was last set, including
 * null.
 */
package com.milerel.logbook.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class RetainedDataFragment extends Fragment
{
  private Bundle data = new Bundle();

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }

  public void setData(Bundle newData)
  {
    data = newData;
  }

  public Bundle getData()
  {
    return data;
  }
}
