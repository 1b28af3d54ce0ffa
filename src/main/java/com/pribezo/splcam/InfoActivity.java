/*
 * Shows info pages as scrollable tabs under a toolbar with an up button. The activity finishes
 * with RESULT_OK when an info fragment reports its overlay button press.
 */
package com.pribezo.splcam;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pribezo.splcam.ui.main.InfoFragment;
import com.pribezo.splcam.ui.main.SectionsPagerAdapter;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public class InfoActivity extends AppCompatActivity implements InfoFragment.InfoFragmentInteractionListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById(R.id.info_activity_tabs);
        // The tabs take their titles and selection from the pager's adapter; scrollable mode lets
        // many tabs run past the screen width.
        tabs.setupWithViewPager(viewPager);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);

        Toolbar actionBarToolbar = findViewById(R.id.info_activity_toolbar);
        setSupportActionBar(actionBarToolbar);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the title and up settings are applied only when
        // a bar exists.
        if (actionBar != null) {
            actionBar.setTitle(R.string.info_activity_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void infoFragmentOverlayButtonPressed() {
        // The result is set before finish so the launching activity receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
}
