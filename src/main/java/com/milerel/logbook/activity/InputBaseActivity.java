/*
 * Tracks whether a form's input has been loaded and then edited, and keeps both flags across
 * instance-state save and restore. Once an edit follows loading, it enables the save menu item,
 * and TextChangeWatcher connects text fields to that check.
 */
package com.milerel.logbook.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;

public abstract class InputBaseActivity extends BaseActivity
{
  protected boolean inputLoaded;
  protected boolean inputEdited;
  protected MenuItem saveMenuItem;

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState)
  {
    savedInstanceState.putBoolean("input_base_loaded", inputLoaded);
    savedInstanceState.putBoolean("input_base_edited", inputEdited);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState != null)
    {
      // The current values serve as defaults when a key is missing from the bundle.
      inputLoaded = savedInstanceState.getBoolean("input_base_loaded", inputLoaded);
      inputEdited = savedInstanceState.getBoolean("input_base_edited", inputEdited);
    }
  }

  protected void updateSaveMenuState()
  {
    // Text changes made before inputLoaded is true are not counted as edits.
    if (inputLoaded)
    {
      inputEdited = true;
      if (saveMenuItem != null)
      {
        saveMenuItem.setEnabled(true);
        // mutate keeps the alpha change from spreading to other drawables that share this icon's
        // state; since inputEdited was just set, the alpha here is 255.
        saveMenuItem.getIcon().mutate().setAlpha(inputEdited ? 255 : 64);
      }
    }
  }

  /**
   * An inner class, so it must be created from an activity instance; every text change, whatever
   * its content, runs updateSaveMenuState.
   */
  public class TextChangeWatcher implements TextWatcher
  {

    @Override
    public void afterTextChanged(Editable s)
    {
      updateSaveMenuState();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
  }
}
