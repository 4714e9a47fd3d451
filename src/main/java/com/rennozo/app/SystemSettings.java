/*
 * Shows the preference screen from R.xml.preferences under a custom title bar and keeps four list
 * preferences' summaries in step with their stored values. Each summary is rebuilt once in
 * onCreate and again whenever onSharedPreferenceChanged sees its key, which happens only between
 * onResume, which registers the listener, and onPause, which removes it. Values are read through
 * CommonUtils.getDefaultInt with a default per key.
 */
package com.rennozo.app;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.util.CommonUtils;

public class SystemSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// super.onCreate, and setFeatureInt attaches the title layout only afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);
		TextView titleText = (TextView) findViewById(R.id.title_bar_text);
		titleText.setText(R.string.settings_system);

		addPreferencesFromResource(R.xml.preferences);

		ListView list = getListView();
		list.setFastScrollEnabled(true);
		list.setVerticalFadingEdgeEnabled(false);
		list.setDivider(null);
		list.setCacheColorHint(0x0);

		updateUploadingSummary();
		updateOrientationSummary();
		updateFontSummary();
		updateAutoplaySummary();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Keys not matched here are ignored, so a new list preference needs its own branch.
		if (key.equals("list_preference_uploading")) {
			updateUploadingSummary();
		} else if (key.equals("list_preference_orientation")) {
			updateOrientationSummary();
		} else if (key.equals("list_preference_font")) {
			updateFontSummary();
		} else if (key.equals("list_preference_autoplay")) {
			updateAutoplaySummary();
		}
	}

	private void updateUploadingSummary() {
		Resources res = getResources();

		ListPreference listPref = (ListPreference) findPreference("list_preference_uploading");
		String value = res.getString(R.string.settings_summary_uploading);
		value += "：";
		final int quality = CommonUtils.getDefaultInt(this,
				"list_preference_uploading", 50);

		// Only 100, 80, 50 and 30 get a label; any other stored value leaves the summary as the
		// prefix and colon alone.
		switch (quality) {
		case 100:
			value += "原始画质";
			break;
		case 80:
			value += "高画质";
			break;
		case 50:
			value += "中画质";
			break;
		case 30:
			value += "低画质";
			break;
		}

		listPref.setSummary(value);
	}
	
	private void updateAutoplaySummary() {
		Resources res = getResources();
		ListPreference listPref = (ListPreference) findPreference("list_preference_autoplay");
		StringBuilder builder = new StringBuilder(res.getString(R.string.settings_summary_autoplay));
		// Default is 4 when nothing is stored; the number is appended as is, so a stored 10 shows
		// as the prefix, 10 and the seconds suffix.
		final int seconds = CommonUtils.getDefaultInt(this, "list_preference_autoplay", 4);
		
		builder.append("： ").append(seconds).append("秒");
		
		listPref.setSummary(builder.toString());
	}

	private void updateOrientationSummary() {
		Resources res = getResources();

		ListPreference listPref = (ListPreference) findPreference("list_preference_orientation");
		String value = res.getString(R.string.settings_summary_orientation);
		value += "：";
		final int orientation = CommonUtils.getDefaultInt(this,
				"list_preference_orientation", 1);

		// Only 1 and 2 have labels, and 1 is also the default.
		switch (orientation) {
		case 1:
			value += "竖屏";
			break;
		case 2:
			value += "横屏";
			break;
		}

		listPref.setSummary(value);
	}

	private void updateFontSummary() {
		Resources res = getResources();

		ListPreference listPref = (ListPreference) findPreference("list_preference_font");
		String value = res.getString(R.string.settings_summary_font);
		value += "：";
		final int font = CommonUtils.getDefaultInt(this,
				"list_preference_font", 15);

		switch (font) {
		case 12:
			value += "超小";
			break;
		case 15:
			value += "小";
			break;
		case 18:
			value += "中";
			break;
		case 21:
			value += "大";
			break;
		case 24:
			value += "超大";
			break;
		}

		listPref.setSummary(value);

		// Also pushes the size to AppStatusUtil, so each time this screen opens or the font key
		// changes, the stored value (default 15) is applied, even one without a label.
		AppStatusUtil.setFontSize(font);
	}
}
