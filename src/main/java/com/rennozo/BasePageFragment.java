/*
 * Base list page that builds its adapter, loads a cursor through loader 0 and feeds it to that
 * adapter. Subclasses supply createAdapter and the loader's onCreateLoader; onActivityCreated
 * creates the adapter each time the activity is created, and starts the loader only once per
 * instance. The page number is read from the arguments Bundle, which putIntArg and putStringArg
 * fill. Most other lifecycle callbacks only log pageNum under a tag built from the concrete
 * subclass name.
 */
package com.rennozo;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.rennozo.util.Log;
import com.rennozo.util.ReflectionUtils;

public abstract class BasePageFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Uses the runtime subclass's simple name, so each page type logs under its own tag.
	 */
	public final String tag = "RennoZo." + this.getClass().getSimpleName();
	public BaseAdapter adapter;
	/**
	 * Comes from the "state_pagenum" argument in restoreStateList, and is 0 when that key or the
	 * whole Bundle is absent.
	 */
	public int pageNum;

	protected Object scrollHelper;
	protected boolean loaderInitialized = false;

	protected BasePageFragment() {
	}

	protected abstract BaseAdapter createAdapter(Bundle savedInstanceState);
	
	/**
	 * Arguments can only be set before the fragment is attached, so call these helpers before
	 * adding the fragment when it has no arguments yet.
	 */
	protected void putIntArg(String name, int value) {
		Bundle args = ensureArguments();
		args.putInt(name, value);
	}
	
	protected void putStringArg(String name, String value) {
		Bundle args = ensureArguments();
		args.putString(name, value);
	}

	/**
	 * Creates and attaches a Bundle on first use, so later puts go into the same Bundle.
	 */
	private Bundle ensureArguments() {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
			setArguments(args);
		}
		return args;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Clears any earlier adapter before the superclass restores the list, so no stale adapter
		// stays bound while a new one is built.
		this.setListAdapter(null);
		
		super.onActivityCreated(savedInstanceState);
		this.restoreStateList(savedInstanceState);
		
		if (Log.D()) {
			Log.d(tag, "onActivityCreated pageNum=" + pageNum);
		}
		
		// Fast scroll is turned on before the list view goes to
		// ReflectionUtils.adjustFastScroller, and the result is kept in scrollHelper.
		ListView listView = this.getListView();
		if (listView != null) {
		    listView.setFastScrollEnabled(true);
		    scrollHelper = ReflectionUtils.adjustFastScroller(
		            this.getActivity(), listView);
		}
		
		// Runs on each activity creation, so a recreated view gets a fresh adapter.
		adapter = this.createAdapter(savedInstanceState);
		
		this.setListAdapter(this.adapter);
		
		// The flag stays true for this instance, so initLoader(0) runs only on the first call.
		if (!this.loaderInitialized) {
			this.getLoaderManager().initLoader(0, null, this);
			this.loaderInitialized = true;
		}
	}
	
	protected void restoreStateList(Bundle savedInstanceState) {
		Bundle args = this.getArguments();
		if (args != null) {
			this.pageNum = args.getInt("state_pagenum");
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (Log.D()) {
			Log.d(tag, "Item clicked: " + id + " pageNum=" + this.pageNum);
		}
	}
	
	/**
	 * This override and the ones down to onStop only call the superclass and log pageNum when
	 * debug logging is on.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (Log.D()) {
			Log.d(tag, "onAttach pageNum=" + this.pageNum);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log.D()) {
			Log.d(tag, "onCreate pageNum=" + this.pageNum);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (Log.D()) {
			Log.d(tag, "onCreateView pageNum=" + this.pageNum);
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (Log.D()) {
			Log.d(tag, "onDestroy pageNum=" + this.pageNum);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (Log.D()) {
			Log.d(tag, "onDestroyView pageNum=" + this.pageNum);
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if (Log.D()) {
			Log.d(tag, "onDetach pageNum=" + this.pageNum);
		}
	}
	
	@Override
	public void onInflate(Activity activity, AttributeSet attrs,
			Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		if (Log.D()) {
			Log.d(tag, "onInflate pageNum=" + this.pageNum);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (Log.D()) {
			Log.d(tag, "onPause pageNum=" + this.pageNum);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (Log.D()) {
			Log.d(tag, "onResume pageNum=" + this.pageNum);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (Log.D()) {
			Log.d(tag, "onSaveInstanceState pageNum=" + this.pageNum);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if (Log.D()) {
			Log.d(tag, "onStart pageNum=" + this.pageNum);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if (Log.D()) {
			Log.d(tag, "onStop pageNum=" + this.pageNum);
		}
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		this.setCursor(loader, data);
	}
	
	/**
	 * Public so a cursor can be pushed without a loader. Only a CursorAdapter takes it; other
	 * adapters ignore it. swapCursor does not close the old cursor, which the loader still owns.
	 */
	public void setCursor(Loader<Cursor> loader, Cursor data) {
		if (Log.D()) {
			Log.d(this.tag, "onLoadFinished pageNum=" + this.pageNum);
		}
		
		if (this.adapter instanceof CursorAdapter) {
			((CursorAdapter) this.adapter).swapCursor(data);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (Log.D()) {
			Log.d(tag, "onLoaderReset pageNum=" + this.pageNum);
		}
		
		// Drops the adapter's reference before the loader closes the cursor.
		if (this.adapter instanceof CursorAdapter) {
			((CursorAdapter) this.adapter).swapCursor(null);
		}
	}
}
