/*
 * Lets the user pick the app language from three rows: follow the system, English, or Simplified
 * Chinese, tracked as index 0, 1 or 2. onCreate loads the saved index from MoverUtils and marks
 * its row. A tap writes the locale into the Resources configuration and marks the row through
 * selectLanguage. finish then stores the index and applies the configuration again.
 */
package com.mitara.mover.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.mitara.mover.R;
import com.mitara.mover.backup.MoverUtils;
import com.mitara.widget.Title;

import java.util.Locale;

public class ChooseLanguageActivity extends BaseActivity implements View.OnClickListener{
	private View autoView;
	private View enView;
	private View cnView;

	private ImageView autoImage;
	private ImageView enImage;
   	private ImageView cnImage;

	private Resources resources;
	private Configuration configuration;

	private int selectedLanguage;

	/**
	 * Shows the check image only for the matching index, so any other value, such as 3, hides all
	 * three. The index is kept for finish, and the current configuration is pushed to the
	 * resources.
	 */
	public void selectLanguage(int selected) {
		autoImage.setVisibility(selected == 0 ? View.VISIBLE : View.INVISIBLE);
		enImage.setVisibility(selected == 1 ? View.VISIBLE : View.INVISIBLE);
		cnImage.setVisibility(selected == 2 ? View.VISIBLE : View.INVISIBLE);
		selectedLanguage = selected;
		applyConfiguration(configuration);
	}

	public void applyConfiguration(Configuration configuration) {
		DisplayMetrics dm = resources.getDisplayMetrics();
		resources.updateConfiguration(configuration, dm);
	}

	@Override
	public void finish() {
		super.finish();
		// The index is stored while the activity is finishing, so screens that read
		// MoverUtils.getLocale afterwards, such as MoreInfoActivity on resume, see the new choice.
		MoverUtils.setLocale(this, selectedLanguage);
		applyConfiguration(configuration);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.auto_view:
				// The locale is set before selectLanguage so that its applyConfiguration already
				// uses the new value; the auto row copies the system-wide locale.
				configuration.locale = Resources.getSystem().getConfiguration().locale;
				selectLanguage(0);
				finish();
				break;
			case R.id.en_view:
				configuration.locale = Locale.ENGLISH;
				selectLanguage(1);
				finish();
				break;
			case R.id.cn_view:
				configuration.locale = Locale.SIMPLIFIED_CHINESE;
				selectLanguage(2);
				finish();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_language);

		autoView = findViewById(R.id.auto_view);
        autoView.setOnClickListener(this);

        enView = findViewById(R.id.en_view);
        enView.setOnClickListener(this);

        cnView = findViewById(R.id.cn_view);
        cnView.setOnClickListener(this);


		autoImage = (ImageView) findViewById(R.id.auto_image_selected);
		enImage = (ImageView) findViewById(R.id.en_image_selected);

		cnImage = (ImageView) findViewById(R.id.cn_image_selected);

		resources = getResources();
		configuration = resources.getConfiguration();
		// This local variable shadows the field; selectLanguage is what stores the value in the
		// field.
		int selectedLanguage = MoverUtils.getLocale(this);
		selectLanguage(selectedLanguage);

		Title titleBar = (Title) findViewById(R.id.view_title);
		titleBar.setBackButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
	}
}
