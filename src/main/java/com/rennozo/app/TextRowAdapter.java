/*
 * Shows plain strings in text_row_view rows for the NewMessage screen. getView lets the base
 * ArrayAdapter inflate and bind each row, then sets the item's text again on the same
 * row_text_only view before returning the row.
 */
package com.rennozo.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennozo.R;

import java.util.List;

class TextRowAdapter extends ArrayAdapter<String> {

    final NewMessage message;

    public TextRowAdapter(NewMessage message, Context context, List<String> objects) {
        super(context, R.layout.text_row_view, R.id.row_text_only, objects);
        this.message = message;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        final String item = getItem(position);
        TextView txtRow = (TextView) view.findViewById(R.id.row_text_only);
        txtRow.setText(item);
        return view;
    }
}
