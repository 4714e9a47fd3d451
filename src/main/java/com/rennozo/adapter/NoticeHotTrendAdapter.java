/*
 * Renders notice items as hashtag-style rows on the shared notices row layout, with a
 * caller-supplied touch listener on each filled row. getView lets ArrayAdapter inflate or reuse
 * the row and bind the item's text into notice_name, then restyles that row: it hides the portrait
 * and mask images, removes padding, sets 20sp text and overwrites the text with the item's name
 * wrapped in '#'.
 */
package com.rennozo.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.data.NoticeItem;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;

import java.util.List;

public class NoticeHotTrendAdapter extends ArrayAdapter<NoticeItem> {
    private final String logTag = "RennoZo." + getClass().getSimpleName();

    private final View.OnTouchListener touchListener;

    public NoticeHotTrendAdapter(Context context, List<NoticeItem> data, View.OnTouchListener listener) {
        super(context, R.layout.notices_row_view, R.id.notice_name, data);

        touchListener = listener;

        if (Log.D()) {
            Log.d(logTag, "SpecialHotTrendAdapter objects = " + data);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        ViewGroup container = (ViewGroup)convertView;
        // Releases images held by the reused row's view tree before super.getView binds it again.
        ImageUtils.recycleViewTree(container);

        if (Log.D()) {
            Log.d(logTag, "getView position = " + position);
        }

        View view = super.getView(position, convertView, parentView);

        ImageView imgPortrait = (ImageView)view.findViewById(R.id.notice_image);
        ImageView imgMask = (ImageView)view.findViewById(R.id.avatar_mask);
        TextView special = (TextView)view.findViewById(R.id.notice_name);

        NoticeItem value = getItem(position);
        // A null item only has its text cleared; its images and styling are left as they were, and
        // it gets no touch listener.
        if (value == null) {
            special.setText("");
        } else {
            imgPortrait.setVisibility(View.GONE);
            imgMask.setVisibility(View.GONE);
            special.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            special.setPadding(0, 0, 0, 0);
            // For a name "news" the row shows "#news#".
            special.setText("#" + value.name + "#");

            view.setOnTouchListener(touchListener);
        }

        return (view);
    }

}
