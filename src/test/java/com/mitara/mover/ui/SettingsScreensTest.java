/*
 * Tests the settings screens. MoreInfoActivity shows the version and the current language and
 * opens each of its targets. ChooseLanguageActivity stores a locale and applies it to the next
 * screen. UserExperienceActivity loads the page asset for the stored locale. ShareDialog lists the
 * installed text-sharing activities and sends the share text to the chosen one.
 */
package com.mitara.mover.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.draberen.feedbackhelper.FeedbackActivity;
import com.mitara.mover.R;
import com.mitara.mover.backup.MoverUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Removes the next started intent and returns its class name. If nothing was started, this
     * throws a NullPointerException.
     */
    private static String nextStarted(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void moreInfoShowsVersionAndLanguageAndOpensItsTargets() {
        MoreInfoActivity moreInfo = Robolectric.buildActivity(MoreInfoActivity.class).setup().get();
        // The version row must read 3.1.0. The language row shows the automatic-language text
        // while no locale has been chosen.
        assertEquals("3.1.0", ((TextView) moreInfo.findViewById(R.id.app_version_name)).getText().toString());
        assertEquals(moreInfo.getString(R.string.auto_language),
                ((TextView) moreInfo.findViewById(R.id.current_language)).getText().toString());
        // Each row opens its own screen. The share row opens a ShareDialog instead of starting an
        // activity.
        moreInfo.findViewById(R.id.ue_plan_view).performClick();
        assertEquals(UserExperienceActivity.class.getName(), nextStarted(moreInfo));
        moreInfo.findViewById(R.id.feedback_view).performClick();
        assertEquals(FeedbackActivity.class.getName(), nextStarted(moreInfo));
        moreInfo.findViewById(R.id.language_view).performClick();
        assertEquals(ChooseLanguageActivity.class.getName(), nextStarted(moreInfo));
        moreInfo.findViewById(R.id.share_view).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }

    @Test
    public void chooseLanguageSavesAndAppliesToTheNextScreen() {
        ChooseLanguageActivity choose = Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get();
        // Choosing the Chinese row finishes the chooser, stores locale 2 and applies
        // SIMPLIFIED_CHINESE to the configuration.
        choose.findViewById(R.id.cn_view).performClick();
        assertTrue(choose.isFinishing());
        assertEquals(2, MoverUtils.getLocale(RuntimeEnvironment.getApplication()));
        assertEquals(Locale.SIMPLIFIED_CHINESE, choose.getResources().getConfiguration().locale);
        // A screen built afterwards must show its feedback row's first label in Chinese.
        MoreInfoActivity moreInfo = Robolectric.buildActivity(MoreInfoActivity.class).setup().get();
        ViewGroup feedbackRow = (ViewGroup) moreInfo.findViewById(R.id.feedback_view);
        assertEquals("意见反馈", ((TextView) feedbackRow.getChildAt(0)).getText().toString());
    }

    @Test
    public void userExperiencePageLoadsItsAsset() {
        // With locale 1 stored, the page must load the English asset.
        MoverUtils.setLocale(RuntimeEnvironment.getApplication(), 1);
        UserExperienceActivity page = Robolectric.buildActivity(UserExperienceActivity.class).setup().get();
        WebView web = (WebView) page.findViewById(R.id.experience_plan_info);
        assertEquals("file:///android_asset/smartisan_experience_plan_content_en.html",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void shareDialogListsTargetsAndSendsTheText() {
        // Registers one activity that accepts ACTION_SEND for text/plain, so the package manager
        // has exactly one share target to offer.
        ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // The MIME type is constant, so a MalformedMimeTypeException here is turned into a
            // test failure.
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(notes);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(notes, filter);
        MoreInfoActivity moreInfo = Robolectric.buildActivity(MoreInfoActivity.class).setup().get();
        ShareDialog dialog = new ShareDialog(moreInfo);
        dialog.show();
        GridView grid = (GridView) dialog.findViewById(R.id.gridView);
        // Only the registered activity is listed.
        assertEquals(1, grid.getAdapter().getCount());
        // Clicking the grid item sends ACTION_SEND with the share text to that activity and
        // dismisses the dialog.
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(notes, sent.getComponent());
        assertEquals(moreInfo.getString(R.string.share_text), sent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(dialog.isShowing());
    }
}
