/*
 * Shows the user-experience plan page from the app's bundled assets in a WebView. It picks one of
 * two page files from the app's locale setting, or from the device region when that setting is 0.
 * Network loads, JavaScript and form-data saving are turned off before loading, and the WebView is
 * destroyed with the activity.
 */
package com.mitara.mover.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mitara.mover.R;
import com.mitara.mover.backup.MoverUtils;
import com.mitara.widget.Title;

import java.util.Locale;

public class UserExperienceActivity extends BaseActivity {

    private WebView webView;

    private void setupViews() {
        webView = (WebView) findViewById(R.id.experience_plan_info);
        WebSettings settings = webView.getSettings();
        settings.setSaveFormData(false);
        // Network loads are blocked; the asset page built below doesn't need them.
        settings.setBlockNetworkLoads(true);
        settings.setJavaScriptEnabled(false);
        Title title = (Title) findViewById(R.id.view_title);
        title.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title.setTitle(R.string.setting_user_experience_txt);

        // Load local page
        loadPage();
    }

    private void loadPage() {
        String url = buildPageUrl();
        // A null URL, which comes from an empty device region, leaves the WebView blank.
        if (null != webView && null != url) {
            webView.loadUrl(url);
        }
    }

    /**
     * User experience plan info page locale will depends on language setting,
     * but if language is other languages, we take in as English.
     * @return url of the local page, or null if the device region is empty
     */
    private String buildPageUrl() {
        String pageName;
        int localeIndex = MoverUtils.getLocale(this);
        if (localeIndex == 0) {
            // Follow the device region
            String country = Locale.getDefault().getCountry(); // Country is device region.
            if (TextUtils.isEmpty(country)) {
                return null;
            }
            // Example: region "CN" picks the page without the _en suffix, while "US" or any other
            // region picks the _en page.
            pageName = country.equals("CN")
                    ? "smartisan_experience_plan_content.html"
                    : "smartisan_experience_plan_content_en.html";
        } else {
            // A non-zero setting ignores the region: index 2 picks the page without _en, and any
            // other index picks the _en page.
            pageName = localeIndex == 2
                    ? "smartisan_experience_plan_content.html"
                    : "smartisan_experience_plan_content_en.html";
        }
        return "file:///android_asset/" + pageName;
    }

    /****************
     * Activity life cycle
     ****************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_experience);
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != webView) {
            webView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
