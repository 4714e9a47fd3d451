/*
 * Presents a chosen subset of a BaseDataCursor's rows as a cursor of its own. positions maps each
 * visible position to a row index in the wrapped cursor and starts out as all rows in order.
 * expandPositions and removeFollowing then add or drop rows after a given position. Moving this
 * cursor moves the wrapped one to the mapped row, and every getter reads the wrapped cursor's
 * current row.
 */
package com.rennozo.ui.builder;

import android.database.AbstractCursor;

import com.rennozo.data.BaseData;

import java.util.ArrayList;

public class FilteredDataCursor extends AbstractCursor {
    private final BaseDataCursor cursor;
    /**
     * Visible position i shows wrapped row positions.get(i); the entries start ascending, and both
     * editing methods keep that order.
     */
    private final ArrayList<Integer> positions;

    public FilteredDataCursor(BaseDataCursor cursor) {
    	positions = new ArrayList<Integer>();
        this.cursor = cursor;
        
        int n = cursor.getCount();
        for(int i=0; i<n; ++i) {
        	positions.add(i);
        }
    }

    /**
     * Closing this cursor also closes the wrapped one, so this cursor owns it.
     */
    @Override public void close() {
        super.close();
        cursor.close();
    }

    @Override public boolean onMove(int oldPosition, int newPosition) {
        if (newPosition < 0 || newPosition >= getCount()) {
            return false;
        }

        // When the position is unchanged, the wrapped cursor is taken to be already on the mapped
        // row and is not moved.
        if (oldPosition == newPosition) {
            return true;
        }

        int newRowIndex = positions.get(newPosition);
        cursor.moveToPosition(newRowIndex);

        return true;
    }

    // Returns the BaseData in the current position.
    public BaseData getCurrentData() {
    	return cursor.getCurrentData();
    }

    // Returns the BaseData given a position. Returns NULL if not found.
    public BaseData getDataAt(int i) {
    	if(i >= 0 && i < getCount()) {
    		int p = positions.get(i);
    		
    		return cursor.getDataAt(p);    		
    	} else {
    		return null;
    	}
    }
    
    @Override public String[] getColumnNames() {
        return BaseDataCursor.COLUMN_NAMES;
    }

    @Override public int getCount() {
        return positions.size();
    }

    @Override public double getDouble(int i) {
        return cursor.getDouble(i);
    }

    @Override public float getFloat(int i) {
        return cursor.getFloat(i);
    }

    /**
     * Column 0 read through here gives the wrapped cursor's row index, not this cursor's position.
     */
    @Override public int getInt(int i) {
        return cursor.getInt(i);
    }

    @Override public long getLong(int i) {
        return cursor.getLong(i);
    }

    @Override public short getShort(int i) {
        return cursor.getShort(i);
    }

    @Override public String getString(int i) {
        return cursor.getString(i);
    }

    @Override public boolean isNull(int i) {
        return cursor.isNull(i);
    }


    /**
     * Expands the filter to include rows after the given position
     * until the end of the cursor is reached. If the position isn't
     * within the current bounds or if getCount() matches the total
     * count, then nothing is done.
     */
    public void expandPositions(int position) {
        if (position < 0 || position >= getCount()) {
            return;
        }

        // Example: positions [0,1,5,6] over 8 rows; expanding at 1 inserts 2, 3 and 4, giving
        // [0,1,2,3,4,5,6]; expanding at the last position, which holds 6, appends 7.
        int totalRows = cursor.getCount();
        int addPosition = position + 1;
        int cursorPosition = positions.get(position) + 1;
        if (addPosition >= getCount()) {
            while (cursorPosition < totalRows) {
                positions.add(cursorPosition);
                cursorPosition++;
            }
        } else {
            int nextFilterPos = positions.get(addPosition);
            while (cursorPosition < nextFilterPos) {
                positions.add(addPosition, cursorPosition);
                addPosition++;
                cursorPosition++;
            }
        }
    }

    /**
     * Drops up to count visible positions right after position; startPosition stays fixed because
     * each removal shifts the rest down. Example: [0..9] with (2,3) removes 3, 4 and 5, leaving
     * [0,1,2,6,7,8,9]. A count of zero or less removes nothing.
     */
    public void removeFollowing(int position, int count) {
        if (position < 0 || position >= getCount()) {
            return;
        }

        int startPosition = position + 1;
        while (count > 0 && startPosition < getCount()) {
            positions.remove(startPosition);
            count--;
        }
    }

}
