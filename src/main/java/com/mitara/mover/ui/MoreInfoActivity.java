/*
 * Settings-style screen that routes taps on its rows to the user-experience screen, a share
 * dialog, an update check, the feedback screen or the language chooser. Each screen is started
 * with a slide transition. It listens to UpdatePrefs so the update row is enabled only while an
 * update is needed, and drops that listener in onDestroy. The current language label is refreshed
 * in onResume, so a choice made in ChooseLanguageActivity shows when the user comes back.
 */
package com.mitara.mover.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.draberen.feedbackhelper.FeedbackActivity;
import com.draberen.update.NeedUpdateListener;
import com.draberen.update.UpdatePrefs;
import com.mitara.mover.R;
import com.mitara.mover.UpdateChecker;
import com.mitara.mover.backup.ActivityTransition;
import com.mitara.mover.backup.ClickThrottle;
import com.mitara.mover.backup.MoverUtils;

public class MoreInfoActivity extends BaseActivity implements View.OnClickListener {
    private UpdatePrefs updateManager;
    private ShareDialog shareDialog;
    private View shareView;
    View updateView;
    private View feedbackView;
    private View backView;
    private View languageView;
    private TextView currentLanguageText;
    private View bottomLanguageView;
    private View ueView;

    /**
     * The dialog is created on first use and then reused for later taps.
     */
    private void showShareDialog() {
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this);
        }
        shareDialog.show();
    }

    public void openUserExperience() {
        Intent intent = new Intent();
        intent.setClass(this, UserExperienceActivity.class);
        ActivityTransition.startSlideTransition(this, intent);
    }

    /**
     * The feedback screen gets a light theme plus this app's display name and package name as
     * extras.
     */
    public void openFeedback() {
        Intent intent = new Intent();
        intent.setClass(this, FeedbackActivity.class);
        intent.putExtra("theme_style", "light");
        intent.putExtra("app_name", getString(R.string.app_name));
        intent.putExtra("package_name", getPackageName());
        ActivityTransition.startSlideTransition(this, intent);
    }

    public void openLanguageSettings() {
        Intent intent = new Intent();
        intent.setClass(this, ChooseLanguageActivity.class);
        ActivityTransition.startSlideTransition(this, intent);
    }
 
    /**
     * Indices 0, 1 and 2 match the ones ChooseLanguageActivity stores; any other value leaves the
     * label as it was.
     */
    public void updateLanguageText() {
        int locale = MoverUtils.getLocale(this);
        switch (locale) {
            case 0:
                currentLanguageText.setText(R.string.auto_language);
                break;
            case 1:
                currentLanguageText.setText(R.string.english_language);
                break;
            case 2:
                currentLanguageText.setText(R.string.china_cn_language);
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ue_plan_view:
                openUserExperience();
                break;
            case R.id.share_view:
                showShareDialog();
                break;
            case R.id.update_view:
                // The throttle keeps fast repeated taps from opening several update dialogs.
                if (!ClickThrottle.isRepeatedClick()) {
                    UpdateChecker.showUpdateDialog(this, true);
                }
                break;
            case R.id.feedback_view:
                openFeedback();
                break;
            case R.id.language_view:
                openLanguageSettings();
                break;
            // Both language rows open the same chooser.
            case R.id.bottom_language_view:
                openLanguageSettings();
                break;
            case R.id.btn_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_moreinfo);

        ueView = findViewById(R.id.ue_plan_view);
        ueView.setOnClickListener(this);

        shareView = findViewById(R.id.share_view);
        shareView.setOnClickListener(this);

        updateView = findViewById(R.id.update_view);
        updateView.setOnClickListener(this);

        feedbackView = findViewById(R.id.feedback_view);
        feedbackView.setOnClickListener(this);

        backView = findViewById(R.id.btn_back);
        backView.setOnClickListener(this);
        // The label is only looked up here; its text is filled in by onResume.
        currentLanguageText = (TextView) findViewById(R.id.current_language);

        languageView = findViewById(R.id.language_view);
        languageView.setOnClickListener(this);
        bottomLanguageView = findViewById(R.id.bottom_language_view);
        bottomLanguageView.setOnClickListener(this);

        updateManager = UpdatePrefs.getInstance(this);
        updateManager.setListener(new NeedUpdateListener() {
            @Override
            public void onNeedUpdateChanged(boolean needUpdate) {
                // The row is disabled whenever needUpdate is false.
                updateView.setEnabled(needUpdate);
            }
        });

        // The more-products row is hidden when the device check in MoverUtils returns true.
        if (MoverUtils.isSmartisanDevice()) {
            findViewById(R.id.setting_more_product).setVisibility(View.GONE);
        }

        String versionName = MoverUtils.getPackageVersionName(this);
        TextView versionNameView = (TextView) findViewById(R.id.app_version_name);
        // A null or empty version name shows as an empty label.
        versionNameView.setText(TextUtils.isEmpty(versionName) ? "" : versionName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener keeps updateManager from touching updateView after this activity
        // is destroyed.
        updateManager.setListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the language chooser.
        updateLanguageText();
    }
}
