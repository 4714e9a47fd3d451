/*
 * Serves an in-memory list of rows as an Android cursor with two columns: _id, which is the row's
 * position, and data, which is the stored object. Rows are appended with addData or addString into
 * a growable array. AbstractCursor's mPos picks the current row, which every typed getter reads
 * through getColumnValue. unwrap recovers an instance held inside a CursorWrapper.
 */
package com.rennozo.ui.builder;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.CursorWrapper;

import com.rennozo.data.BaseData;
import com.rennozo.util.Log;

import java.lang.reflect.Field;

public class BaseDataCursor extends AbstractCursor {
	static private final String TAG = "RennoZo." + BaseDataCursor.class.getSimpleName();

    /**
     * Column 0 holds the row index and column 1 the stored object; getColumnValue relies on this
     * order.
     */
    public static final String[] COLUMN_NAMES = new String[]{"_id", "data"};

    /**
     * Backing array; only the first count slots are rows, and the rest is spare capacity.
     */
    private Object[] rows;
    private int count = 0;
    
	/**
	 * Capacities below 1 become 1, so doubling in ensureCapacity always grows the array.
	 */
	public BaseDataCursor(int capacity) {
		if(capacity < 1) capacity = 1;
		rows = new Object[capacity];
	}
	
	public BaseDataCursor() {
		this(16);
	}
	
	/**
	 * Throws instead of returning null when the cursor is before the first row or past the last
	 * one.
	 */
	public BaseData getCurrentData() {
		if(mPos < 0)
			throw new CursorIndexOutOfBoundsException("Before first row.");

		if(mPos >= count)
			throw new CursorIndexOutOfBoundsException("After last row.");
		
		return (BaseData)rows[mPos];
	}

	/**
	 * Reads a row by index without moving the cursor; an out-of-range index gives null.
	 */
	public BaseData getDataAt(int i) {
		if(i >= 0 && i < getCount())
			return (BaseData)rows[i];
		else
			return null;
	}
	
	/**
	 * Checks the column and the current row, then returns mPos for column 0 or the stored object
	 * for column 1.
	 */
	private Object getColumnValue(int column) {
        if (column < 0 || column >= 2) {
            throw new CursorIndexOutOfBoundsException("Requested column: " + column +
                    ", # of columns: " + 2);
        }
        
        if (mPos < 0) {
            throw new CursorIndexOutOfBoundsException("Before first row.");
        }
        if (mPos >= count) {
            throw new CursorIndexOutOfBoundsException("After last row.");
        }
        
        Object v = rows[mPos];
        switch(column) {
        case 0: v = mPos; break;
        case 1: break;
        default: v = null; break;
        }
        
        return v;
	}
	
	public synchronized void addData(BaseData data) {
        // count grows first so ensureCapacity gets the new size, while id keeps the old count as
        // the slot to fill; e.g. with 16 slots full, the 17th add doubles the array to 32 and
        // writes slot 16.
        int id = count++;
        ensureCapacity(count);
        rows[id] = data;
	}
	
	public synchronized void addString(String data) {
		int id = count++;
		ensureCapacity(count);
		rows[id] = data;
	}
	
    /**
     * Grows by doubling, or straight to size if doubling is not enough; existing rows are copied
     * into the new array.
     */
    private void ensureCapacity(int size) {
        if (size > rows.length) {
            Object oldRows[] = rows;
            int newSize = rows.length * 2;
            
            if (newSize < size) {
                newSize = size;
            }
            
            rows = new Object[newSize];
            System.arraycopy(oldRows, 0, rows, 0, oldRows.length);
        }
    }
    
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}

	@Override
	public String getString(int column) {
		// Column 0 gives the position as text, and a null data value gives "null".
		return String.valueOf(getColumnValue(column));
	}

	@Override
	public short getShort(int column) {
		Object v = getColumnValue(column);
		// String values are parsed; anything else is cast to Number.
		if(v instanceof String)
			return Short.valueOf((String)v);
		else
			return ((Number)v).shortValue();
	}
	
	@Override
	public int getInt(int column) {
		Object v = getColumnValue(column);

		// Column 0 returns mPos directly, after getColumnValue has checked that the row is in
		// range.
		if(column == 0)
			return mPos;
		
		if(v instanceof String)
			return Integer.valueOf((String)v);
		else
			return ((Number)v).intValue();
	}

	@Override
	public long getLong(int column) {
		Object v = getColumnValue(column);

		if(column == 0)
			return mPos;

		if(v instanceof String)
			return Long.valueOf((String)v);
		else
			return ((Number)v).longValue();
	}

	@Override
	public float getFloat(int column) {
		Object v = getColumnValue(column);

		if(v instanceof String)
			return Float.valueOf((String)v);
		else
			return ((Number)v).floatValue();
	}

	@Override
	public double getDouble(int column) {
		Object v = getColumnValue(column);

		if(v instanceof String)
			return Double.valueOf((String)v);
		else
			return ((Number)v).doubleValue();
	}

	@Override
	public boolean isNull(int column) {
		return getColumnValue(column) == null;
	}

	/**
	 * Returns the cursor itself, or the one a CursorWrapper holds in its private mCursor field,
	 * read by reflection. Only one level of wrapping is looked through. Any reflection error is
	 * logged and gives null, as does any other kind of cursor.
	 */
	public static BaseDataCursor unwrap(Cursor cursor) {
		if(cursor instanceof BaseDataCursor) {
			return (BaseDataCursor)cursor;
		} else if(cursor instanceof CursorWrapper) {
			try {
				Field f = CursorWrapper.class.getDeclaredField("mCursor");
				
				f.setAccessible(true);
				Object cx = f.get(cursor);
				if(cx instanceof BaseDataCursor) {
					return (BaseDataCursor)cx;
				}
			} catch(Exception e) {
				Log.e(TAG, "Exception", e);
			}
		}
	
		return null;
	}
}
