/*
 * Shows a fixed settings menu as a list whose rows come from two parallel resource id arrays, one
 * for titles and one for icons. fillContent builds the list, row clicks go to
 * SettingsItemClickListener, and confirmLogout opens a confirmation dialog whose answer is handled
 * by LogoutDialogCallback.
 */
package com.rennozo.app;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.ResourceIds;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Settings extends BaseActivity {
	private List<Map<String, Object>> items;
	private SimpleAdapter adapter;

	@Override
	protected int getLayoutResId() {
		return R.layout.settings;
	}

	@Override
	protected int getTitleResId() {
		return R.string.title_settings;
	}

	@Override
	protected void fillContent() {
		initListView();
	}

	/**
	 * Each row is a map whose "title" and "image" keys match the from array given to
	 * SimpleAdapter, so renaming a key in one place but not the other leaves that view empty.
	 */
	private void initListView() {
		if (Log.D()) {
			Log.d(logTag, "initList");
		}
		if (items == null) {
			items = new ArrayList<Map<String, Object>>();
		}

		Resources res = this.getResources();

		// settingsTitleIds and iconIds are read with the same index, so iconIds must be at least as
		// long as settingsTitleIds or this throws ArrayIndexOutOfBoundsException.
		final int length = ResourceIds.settingsTitleIds.length;
		for (int i = 0; i < length; i++) {
			final Map<String, Object> item = new HashMap<String, Object>();
			item.put("title", res.getString(ResourceIds.settingsTitleIds[i]));
			item.put("image", ResourceIds.iconIds[i]);
			items.add(item);
		}

		adapter = new SimpleAdapter(this, items, R.layout.settings_row_view,
				new String[] { "title", "image" }, new int[] {
						R.id.settings_name, R.id.settings_image });

		final ListView view = (ListView) findViewById(android.R.id.list);

		view.setFastScrollEnabled(true);
		view.setVerticalFadingEdgeEnabled(false);
		view.setCacheColorHint(0x0);
		view.setDivider(null);

		// Zero alpha on the selector drawable hides the press highlight while keeping the selector
		// in place.
		view.getSelector().setAlpha(0);
		view.setOnItemClickListener(new SettingsItemClickListener(this));
		view.setAdapter(adapter);
	}

	/**
	 * Shows a titled dialog with the logout prompt and hands the user's choice to a
	 * LogoutDialogCallback bound to this activity.
	 */
	final void confirmLogout() {
		if (Log.D()) {
			Log.d(logTag, "startLogout");
		}
		Dialog dlg = CommonUtils.createCustomDialog(this, R.string.title_dialog,
				R.string.alert_logout,
				new LogoutDialogCallback(this));
		dlg.show();
	}

	@Override
	protected boolean initWithBundle(Bundle bundle) {
		return true;
	}
}
