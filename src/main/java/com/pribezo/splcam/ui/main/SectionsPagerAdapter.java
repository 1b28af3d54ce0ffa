/*
 * Maps each tab position to a title string and to the string id that InfoFragment uses to choose
 * its page, reading two parallel arrays at the same index.
 */
package com.pribezo.splcam.ui.main;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/**
 * Provides the swipeable information tabs, with an {@link InfoFragment} for each page.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    @StringRes
    private static final int[] TAB_TITLES = new int[] {
            R.string.tab_title_about_app,
            R.string.tab_title_about_noise,
            R.string.tab_title_release_notes,
            R.string.tab_title_other_apps,
            R.string.tab_title_eula,
    };

    /**
     * Must keep the same order and length as TAB_TITLES, because getCount reads only
     * TAB_TITLES.length and getItem uses the same position to index this array.
     */
    @StringRes
    private static final int[] TAB_TEXT_IDS = new int[] {
            R.string.about_splcam_html,
            R.string.about_noise_html_b,
            R.string.release_notes,
            R.string.about_other_apps_free,
            R.string.eula,
    };

    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        // With this behavior only the page on screen is resumed, and the other pages stay at most
        // started.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        return InfoFragment.newInstance(TAB_TEXT_IDS[position]);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }
}
