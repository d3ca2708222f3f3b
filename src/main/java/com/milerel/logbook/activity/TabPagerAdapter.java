/*
 * Serves a fixed list of pre-built fragments to a ViewPager, copying the given list so later
 * changes to it have no effect. getItemPosition returns POSITION_NONE, so every
 * notifyDataSetChanged rebuilds all pages, and saveState returns null, so no page state is saved
 * for restore.
 */
package com.milerel.logbook.activity;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

class TabPagerAdapter extends FragmentStatePagerAdapter
{
  private final List<Fragment> fragments = new ArrayList<>();

  TabPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragmentList)
  {
    super(fragmentManager);
    setFragments(fragmentList);
  }

  private void setFragments(List<Fragment> fragmentList)
  {
    fragments.clear();
    fragments.addAll(fragmentList);
  }

  @Override
  public Fragment getItem(int position)
  {
    return fragments.get(position);
  }

  @Override
  public int getCount()
  {
    return fragments.size();
  }

  @Override
  public int getItemPosition(Object object)
  {
    return POSITION_NONE;
  }

  @Override
  public Parcelable saveState()
  {
    return null;
  }
}
