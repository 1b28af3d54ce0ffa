/*
 * Robolectric tests that drive MainActivity through its help button into InfoActivity and back to
 * the help overlay, and through settings into AaaA, whose entries open Wwwww pages, an opt-out
 * dialog and a feedback mail. Robolectric does not run activities that a click starts; each test
 * reads the started intent from the shadow and builds the next activity from it. The GL and codec
 * shadows let the camera screen start, AppHost provides the started screen and is reset after
 * every test, and the helpers click by id or by visible text, then let queued work run.
 */
package com.pribezo.splcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;
import com.pribezo.splcam.gl.GlShadowEGL14;
import com.pribezo.splcam.gl.GlShadowEGLExt;
import com.pribezo.splcam.gl.GlShadowGLES20;
import com.pribezo.splcam.gl.GlShadowMediaCodec;
import com.pribezo.splcam.gl.GlShadowSurfaceTexture;
import com.pribezo.splcam.privacy.ClickText;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.webview.QMUIWebViewContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The info screens with the help overlay, and the about page with its web pages, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GlShadowEGL14.class, GlShadowEGLExt.class, GlShadowGLES20.class,
        GlShadowSurfaceTexture.class, GlShadowMediaCodec.class})
public class InfoAndAboutTest {

    // Compared exactly with the URL the web view loads, the space and the order of the query
    // parameters included.
    private static final String AGREEMENT_URL =
            "http://policy.example/game/ysxy/yhxy.html?appname=SPL Cam&company=ExampleCo";

    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void helpButtonOpensInfoTabsWhoseOverlayButtonShowsHelpOverlayUntilClosed() {
        ActivityController<MainActivity> controller = AppHost.startMain();
        MainActivity main = controller.get();
        // The settings toggle is clicked before the help button, as a user would on screen.
        click(main, R.id.camera_toggle_settings_button);
        click(main, R.id.camera_help_button);
        // The help button both shows a toast and starts InfoActivity.
        assertEquals("遇到使用问题，请加客服QQ：12345678", ShadowToast.getTextOfLatestToast());
        // Main is stopped because InfoActivity covers it, so the later restart runs its return
        // path.
        controller.pause().stop();
        Intent infoIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), infoIntent.getComponent().getClassName());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, infoIntent).setup().get();
        // The tab strip and the pager must agree on five pages.
        assertEquals(5, ((TabLayout) info.findViewById(R.id.info_activity_tabs)).getTabCount());
        assertEquals(5, ((ViewPager) info.findViewById(R.id.view_pager)).getAdapter().getCount());
        click(info, R.id.info_fragment_show_overlay_button);
        // The overlay button ends InfoActivity with RESULT_OK instead of acting there itself.
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());

        // The result reaches main while it is stopped, then restart and resume bring it back the
        // way a return from InfoActivity would; the 1000 ms idle gives the overlay time to be
        // added.
        shadowOf(main).receiveResult(infoIntent, Activity.RESULT_OK, null);
        controller.restart().resume();
        AppHost.idle(1000);
        assertNotNull(main.findViewById(R.id.camera_help_overlay));
        // While the overlay is up, recording is blocked.
        assertFalse(main.findViewById(R.id.camera_record_button).isEnabled());
        click(main, R.id.camera_help_close_button);
        // Closing takes the overlay and its top line view out of the hierarchy, not just hides
        // them, and recording is enabled again.
        assertNull(main.findViewById(R.id.camera_help_overlay));
        assertNull(main.findViewById(R.id.camera_help_top_line_view));
        assertTrue(main.findViewById(R.id.camera_record_button).isEnabled());
    }

    @Test
    public void aboutEntryOpensAaaAWhoseUserAgreementOpensWwwwwWithItsUrlAndTitle() {
        AaaA about = openAbout();
        clickText(about, "用户协议");
        // The agreement row starts Wwwww; the title in its top bar and the URL its web view loads
        // come from that intent.
        Intent webIntent = shadowOf(about).getNextStartedActivity();
        assertEquals(Wwwww.class.getName(), webIntent.getComponent().getClassName());

        Wwwww web = Robolectric.buildActivity(Wwwww.class, webIntent).setup().get();
        QMUITopBarLayout topBar = web.findViewById(R.id.topbar);
        assertEquals("用户协议", topBar.getTopBar().getTitleView().getText().toString());
        QMUIWebViewContainer container = web.findViewById(R.id.webview_container);
        // The web view is the container's first child; the shadow records the last URL given to
        // it.
        assertEquals(AGREEMENT_URL, shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void turningOffPersonalisedRecommendationsStoresIsAllowedFalseOnlyAfterConfirming() {
        AaaA about = openAbout();
        // The preference file named data is where AaaA keeps the recommendation switch.
        SharedPreferences data = about.getSharedPreferences("data", Activity.MODE_PRIVATE);
        clickText(about, "关闭个性化推荐");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Opening the dialog alone stores nothing.
        assertFalse(data.contains("isAllowed"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // Defaulting to true makes this pass only if false was actually written.
        assertFalse(data.getBoolean("isAllowed", true));
    }

    @Test
    public void feedbackOpensTheMailAppOrElseTheShareChooser() {
        AaaA about = openAbout();
        clickText(about, "反馈（邮件打开）");
        // With no app registered for mailto, feedback falls back to a chooser wrapping an
        // ACTION_SEND intent.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        // Registering an activity with an ACTION_SENDTO filter for the mailto scheme makes the
        // second click send straight to it, with subject and body carried in the mailto URI.
        shadowOf(about.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(about.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        clickText(about, "反馈（邮件打开）");
        Intent sendTo = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertTrue(sendTo.getData().toString().startsWith("mailto:support%40feedback.example?subject=SPL%20Cam&body="));
    }

    @Test
    public void agreementLinkOnFirstRunOpensWwwwwWithThePrivacyPolicy() {
        // Built directly rather than through AppHost.startMain, so the first-run agreement dialog
        // is the latest dialog.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.msg);
        // The message text carries two ClickText spans; the second is the privacy policy link, and
        // calling its onClick acts as a tap on it.
        ClickText[] links = ((Spanned) msg.getText()).getSpans(0, msg.length(), ClickText.class);
        assertEquals(2, links.length);
        links[1].onClick(msg);
        Intent webIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(Wwwww.class.getName(), webIntent.getComponent().getClassName());
        assertEquals("隐私政策", webIntent.getStringExtra("EXTRA_TITLE"));
        assertEquals("http://policy.example/game/ysxy/yszc.html?appname=SPL Cam&company=ExampleCo",
                webIntent.getStringExtra("EXTRA_URL"));
        // This controller is held only locally, so the test ends the activity itself.
        controller.pause().stop().destroy();
    }

    /** Camera screen -> settings button -> PreferencesActivity -> the "About" entry -> AaaA. */
    private static AaaA openAbout() {
        MainActivity main = AppHost.startMain().get();
        click(main, R.id.camera_toggle_settings_button);
        click(main, R.id.camera_settings_button);
        Intent prefsIntent = shadowOf(main).getNextStartedActivity();
        ActivityController<PreferencesActivity> prefsController =
                Robolectric.buildActivity(PreferencesActivity.class, prefsIntent).setup();
        PreferencesActivity prefs = prefsController.get();
        // Finds the About row by its title string from resources and clicks its clickable
        // ancestor.
        clickText(prefs, prefs.getString(R.string.pref_title_about));
        Intent aboutIntent = shadowOf(prefs).getNextStartedActivity();
        prefsController.pause().stop(); // AaaA covers it; this also stops its level meter
        assertEquals(AaaA.class.getName(), aboutIntent.getComponent().getClassName());
        // AaaA is built from the started intent, so it receives whatever extras
        // PreferencesActivity put in.
        return Robolectric.buildActivity(AaaA.class, aboutIntent).setup().get();
    }

    // Fails the test unless the view takes the click: checkedPerformClick rejects views that
    // cannot be clicked, and it returns true only when a click listener ran. The 100 ms idle lets
    // posted work finish.
    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(shadowOf(view).checkedPerformClick());
        AppHost.idle(100);
    }

    /** Clicks the nearest clickable view around the text, as a tap on that list row would. */
    private static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // Text usually sits in a TextView inside a row; climbing the parents reaches the view
        // holding the click listener, as a tap on the row would.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        assertTrue(shadowOf(view).checkedPerformClick());
        AppHost.idle(100);
    }

    // Depth-first search from view, children in index order; returns the first TextView whose text
    // has exactly the given characters, spans ignored, or null when none does.
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
