/*
 * Renders a mixed list of groups and their member rows from a FilteredDataCursor, where each
 * group's members sit directly after it while it is expanded. bindView picks a check-box image and
 * text size by row type. It marks a row checked when its toString() matches an entry of the shared
 * selection list. togglePanel and collapseAll insert or remove member rows in the cursor and keep
 * the public expanded array in step; bindView reads that array to draw each group's rail icon.
 * expanded must be assigned by the caller before any group row is bound or toggled, with one entry
 * per group in AtGroupManager.findGroups() order.
 */
package com.rennozo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.util.TypedValue;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.data.Atgroup;
import com.rennozo.data.BaseData;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.provider.AtGroupManager;
import com.rennozo.ui.builder.FilteredDataCursor;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cursor adapter listing @-groups together with their member rows.
 */
public class AtgroupCursorAdapter extends ResourceCursorAdapter implements Filterable {
	
    static final String LOG_TAG = "RennoZo." + AtgroupCursorAdapter.class.getSimpleName();

    /**
     * Caller's selection list, held by reference, so items the caller adds or removes show up on
     * the next bind; it may be null, which isSelected treats as nothing selected.
     */
    private final ArrayList<Object> selectedList;
    private final View.OnTouchListener touchListener;
    ArrayList<Object> originalValues;
    /**
     * Result list handed in by the caller; the rows themselves are read from the cursor, not from
     * this list.
     */
    List<Object> list;
    /**
     * Created by getFilter on first use and then reused for every later call.
     */
    private ProfileMemberFilter filter;

    /**
     * Expanded state of each group, indexed by the group's position in the group list.
     */
    public boolean[] expanded;

    public AtgroupCursorAdapter(Context context, View.OnTouchListener touchListener, List<Object> resultList, ArrayList<Object> selectedItems) {
        // Starts with no cursor and flags 0, so rows appear only once a cursor is supplied; every
        // method here casts that cursor to FilteredDataCursor.
        super(context, R.layout.atgroup_row_view, null, 0);
    	this.touchListener = touchListener;
        this.selectedList = selectedItems;
        this.list = resultList;
	}


    @Override
    public void bindView(final View list, Context context, final Cursor cursor) {
        if (list == null) {
            return;
        }
        if (cursor == null) {
            return;
        }

        // CursorAdapter has already moved the cursor to this row, so getCurrentData returns this
        // row's item; a cursor of any other type fails this cast.
        final BaseData data = ((FilteredDataCursor) cursor).getCurrentData();

        /* Show the check box that matches the row type. */
        ImageView name;
        ImageView group;
        // Group rows show the group check box and hide the member one; member rows and a null item
        // do the reverse.
        if (data instanceof Atgroup) {
            name = (ImageView) list.findViewById(R.id.atgroup_name);
            group = (ImageView) list.findViewById(R.id.atgroup_member_name);
        } else {
            name = (ImageView) list.findViewById(R.id.atgroup_member_name);
            group = (ImageView) list.findViewById(R.id.atgroup_name);
        }
        name.setVisibility(View.VISIBLE);
        group.setVisibility(View.GONE);

        /* Set the row's name. */
        TextView txv_name = (TextView) list.findViewById(R.id.txt_name);
        ImageView context_rail_affordance = (ImageView) list.findViewById(R.id.context_rail_affordance);
        if (data == null) {
            txv_name.setText("");
        } else {
        	if (data instanceof Atgroup) {
        		txv_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        		context_rail_affordance.setVisibility(View.VISIBLE);
        		
        		// The expanded state is found by matching ids against findGroups(). expanded[i]
        		// therefore relies on expanded having one entry per group, in the same order as
        		// this list.
        		ArrayList<Atgroup> groups = AtGroupManager.findGroups(mContext, null);
        		int size = groups.size();
        		for (int i = 0; i < size; i++) {
                    final String id = groups.get(i)._id;
                    if (data._id.equals(id)) {   		
                		
                        if (expanded[i]) { 
                        	ImageUtils.setBackgroundResourceSafely(context_rail_affordance, R.drawable.ic_list_rail_more_selected);
                            // indicate expanded
                        } else {
                        	ImageUtils.setBackgroundResourceSafely(context_rail_affordance, R.drawable.ic_list_rail_more_normal);
                            // indicate collapsed
                        }                   	
                    }
                }
        	}
        	else if(data instanceof UserWithPinYinHeaderChar) {
        		txv_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        		context_rail_affordance.setVisibility(View.INVISIBLE);
        	}
        	
            // The displayed text doubles as the selection key: isSelected compares it with each
            // selected item's toString(), so two rows with equal text are checked or unchecked
            // together.
            final String content = data.toString();
            txv_name.setText(content);
            // Both the name text and the check box carry the item as their tag, so touch handling
            // can tell which item a view belongs to.
            txv_name.setTag(data);
    		name.setTag(data);

    		if (isSelected(content)) {
    			ImageUtils.setBackgroundResourceSafely(name, R.drawable.btn_check_on);
        		if (data instanceof Atgroup) {

        		} 
        	}	
    		else {
    			ImageUtils.setBackgroundResourceSafely(name, R.drawable.btn_check_off);
    		}
    		
    		
			// The touch listener is attached only on this non-null branch; binding a null item
			// doesn't change the row's listener.
			list.setOnTouchListener(touchListener);

        }
    }
    
    /**
     * Linear scan by toString() equality that returns true on the first match and false for a null
     * or empty selection list.
     */
    private boolean isSelected(final String label) {
    	boolean result = false;
    	if (selectedList != null) {
    		final int size = selectedList.size();
    		if (size != 0) {
    			for (int i = 0; i < size; i++) {
    				if (selectedList.get(i).toString().equals(label)) {
    					result = true;
    					break;
    				}
    			}
    		}
    	}
    	return result;
    }

    /**
     * CursorAdapter.getItem moves the cursor to position and returns it, so this call leaves the
     * shared cursor positioned on that row.
     */
    public BaseData getData(int position) {
        return ((FilteredDataCursor) getItem(position)).getCurrentData();
    }

    /**
     * Returns null when the row at groupPosition is a member row rather than a group.
     */
    public Atgroup getGroup(int groupPosition) {
        final BaseData data = getData(groupPosition);
        return (data instanceof Atgroup) ? (Atgroup) data : null;
    }

    /**
     * Toggles the container panel for a group, expanding or collapsing as appropriate.
     *
     * @param group         The group whose panel should be toggled.
     * @param groupPosition The group's position within the integrated list.
     */
    public void togglePanel(final Atgroup group, int groupPosition) {
        if (Log.D()) Log.d(LOG_TAG, "togglePanel group = " + group);

        if (group == null) {
            return;
        }

        final FilteredDataCursor cursor = (FilteredDataCursor) getCursor();

        // expanded is indexed by position in this list, not by groupPosition in the cursor.
        ArrayList<Atgroup> groups = AtGroupManager.findGroups(mContext, null);
        
        // Each group whose id equals group._id is toggled, and expanded[i] flips before it is
        // read: a collapsed group gets expandPositions, and an open one has its member rows
        // counted and removed. A group at cursor row 4 with members in rows 5 to 7 is collapsed
        // with removeFollowing(4, 3).
        int childCount = groups.size();
		
		for (int i = 0; i < childCount; i++) {
            final String id = groups.get(i)._id;
            if (group._id.equals(id)) {   		
            	expanded[i] = !expanded[i];
                
            	if (expanded[i]) {
            		cursor.expandPositions(groupPosition);
                } else {
                	int length = countChildren(cursor, 0, groupPosition);
                    cursor.removeFollowing(groupPosition, length);
                }
            }
        }
        // Called even when no id matched, so the list redraws after every toggle.
        this.notifyDataSetChanged();
    }
    
    /**
     * Counts and returns the number of member rows that follow a group.
     *
     * @param groupPosition The group's position within the cursor.
     */
    private int countChildren(final FilteredDataCursor cursor, final int groupId, final int groupPosition) {
        // Counts the unbroken run of member rows after groupPosition, stopping at the first
        // non-member row or at the end; for rows [group, member, member, group] and groupPosition
        // 0 the result is 2.
        int count = 0;
        int fullCount = cursor.getCount();
        for (int i = groupPosition + 1; i < fullCount; i++) {
            UserWithPinYinHeaderChar add = null;
            BaseData data = cursor.getDataAt(i);
            if(data instanceof UserWithPinYinHeaderChar) {
            	add = (UserWithPinYinHeaderChar)data;
            }
        	
            if (add == null) {
                break;
            }
            count++;
        }
        return count;
    }


    /**
     * Collapses every group by removing the member rows that follow it.
     */
    public void collapseAll() {
        FilteredDataCursor cursor = (FilteredDataCursor) getCursor();

        // getCount() is re-read on each pass because removeFollowing shortens the cursor; once
        // group i loses its members, row i+1 is the next group, so each group is collapsed once.
        for (int i = 0; i < cursor.getCount(); i++) {
        	Atgroup setting = null;
        	BaseData data = cursor.getDataAt(i);
        	if(data instanceof Atgroup) {
        		setting = (Atgroup)data;
        	}
            if (setting == null) {
                continue;
            }
            int length = countChildren(cursor, 0, i);
            cursor.removeFollowing(i, length);
        }
        // Reset after the rows are removed so that bindView draws every group as collapsed; a null
        // array is left alone.
        if (expanded != null) {
            Arrays.fill(expanded, false);
        }
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ProfileMemberFilter(this);
        }
        return filter;
    }
}
