/*
 * Lists queued task ids from TaskQueueManager through a TaskQueueAdapter, with an empty view when
 * there are none and a back button handled by TaskQueueCloseListener. initList creates the image
 * loader on first use and passes it to the adapter, and onDestroy cancels it.
 */
package com.rennozo.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.adapter.TaskQueueAdapter;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;

import java.util.ArrayList;

public class TaskQueueActivity extends BaseActivity {

	private TaskQueueAdapter adapter;
	private ListView listView;
	private ArrayList<String> taskIds;

	@Override
	protected int getLayoutResId() {
		return R.layout.taskqueue;
	}

	@Override
	protected int getTitleResId() {
		return R.string.title_taskqueue;
	}

	@Override
	protected void setupButtons() {
		super.setupButtons();

		Button button = (Button) findViewById(R.id.title_bar_left_button);
		if (button != null) {
			button.setVisibility(View.VISIBLE);
			button.setText(R.string.btn_back);
			button.setOnClickListener(new TaskQueueCloseListener(this));
		}
	}

	@Override
	protected void fillContent() {
		initList();
	}

	@Override
	protected boolean initWithBundle(Bundle bundle) {
		return true;
	}

	private void initList() {
		if (Log.D()) {
			Log.d(logTag, "initList");
		}
		
		// Loaded once; later calls reuse the same list, and getTaskIds returns that very object
		// the adapter shows.
		if (taskIds == null) {
			taskIds = TaskQueueManager.getInstance(this).getTaskIds();
		}

		adapter = new TaskQueueAdapter(this,
				R.layout.taskqueue_row_view, R.id.txt_content, taskIds,
				getImageLoader());

		listView = (ListView) findViewById(android.R.id.list);

		listView.setFastScrollEnabled(true);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setDivider(null);
		listView.setCacheColorHint(0x0);
		listView.setClickable(true);

		// ListView shows R.id.no_data in place of the rows while the adapter reports no items.
		listView.setEmptyView(findViewById(R.id.no_data));

		listView.getSelector().setAlpha(0);

		listView.setAdapter(adapter);
	}

	public ArrayList<String> getTaskIds() {
		return taskIds;
	}

	private ResourceLoader imageLoader = null;

	/**
	 * Started as soon as it is created, so the loader is already running when the adapter receives
	 * it.
	 */
	private ResourceLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = new ResourceLoader(this, true, false, false, false);
			imageLoader.start();
		}
		return imageLoader;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader's workers run until it is cancelled.
		if (imageLoader != null) {
			imageLoader.cancel();
		}
	}
	
	
}
