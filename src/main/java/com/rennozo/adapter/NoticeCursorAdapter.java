/*
 * Shows notice rows from a cursor whose rows wrap NoticeItem objects, read through
 * BaseDataCursor.unwrap. Each row shows the notice name and a default head icon. The adapter
 * starts without a cursor, so it has no rows until one is supplied.
 */
package com.rennozo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.data.NoticeItem;
import com.rennozo.ui.builder.BaseDataCursor;
import com.rennozo.util.ImageUtils;

public class NoticeCursorAdapter extends ResourceCursorAdapter
{
	private final View.OnTouchListener touchListener;
	
	public NoticeCursorAdapter(Context context, View.OnTouchListener touchListener)
	{
		// Flags 0 turn off automatic requery and content-change observation.
		super(context, R.layout.notices_row_view, null, 0);
		this.touchListener = touchListener;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		if (view == null || cursor == null)
		{
			return ;
		}
		
		NoticeItem notice = readNotice(cursor);
		
		ImageView imageView = (ImageView) view.findViewById(R.id.notice_image);
		
		TextView textView = (TextView) view.findViewById(R.id.notice_name);
		if (notice == null)
		{
			// A cursor that does not unwrap blanks the row; only rows holding a notice get the
			// touch listener.
			textView.setText("");
			ImageUtils.setImageResourceSafely(imageView, 0);
		} else
		{
			textView.setText(notice.name);
			ImageUtils.setImageResourceSafely(imageView, R.drawable.head_icon);
			
			view.setOnTouchListener(touchListener);
		}		
	}
	
	/**
	 * 取出位置为index的通知项
	 * @param index 位置
	 * @return 返回该通知项
	 */
	public NoticeItem getNotice(int index) 
	{
		// CursorAdapter.getItem moves the cursor to index before returning it, so the cursor's
		// position changes as a side effect.
		return readNotice((Cursor)this.getItem(index));
	}
	
	private NoticeItem readNotice(Cursor cursor)
	{
		BaseDataCursor wrapped = BaseDataCursor.unwrap(cursor);
		return wrapped == null ? null : (NoticeItem) wrapped.getCurrentData();
	}
}
