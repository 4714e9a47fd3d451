/*
 * Renders notice items as plain-text rows on the "other" notices layout. ArrayAdapter inflates or
 * reuses the row and fills notice_name, then getView restyles that view to 20sp with no padding
 * and shows the item's name, or empty text when the position holds null.
 */
package com.rennozo.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.data.NoticeItem;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;

import java.util.List;

public class NoticeOtherAdapter extends ArrayAdapter<NoticeItem> {
    private final String logTag = "RennoZo." + getClass().getSimpleName();

    public NoticeOtherAdapter(Context context, List<NoticeItem> data) {
        super(context, R.layout.notices_other_row_view, R.id.notice_name, data);

        if (Log.D()) {
            Log.d(logTag, "SpecialOtherAdapter objects = " + data);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        ViewGroup container = (ViewGroup)convertView;
        // Frees images held by the row being reused before super.getView binds it again.
        ImageUtils.recycleViewTree(container);

        if (Log.D()) {
            Log.d(logTag, "getView position = " + position);
        }

        View view = super.getView(position, convertView, parentView);
        NoticeItem value = getItem(position);
        TextView special = (TextView)view.findViewById(R.id.notice_name);

        if (value == null) {
            special.setText("");
        } else {
            special.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            special.setPadding(0, 0, 0, 0);
            // Replaces the text ArrayAdapter bound from the item's toString with its name field.
            special.setText(value.name);
        }

        return (view);
    }

}
