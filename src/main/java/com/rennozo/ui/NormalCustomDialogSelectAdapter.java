/*
 * Draws each object of the select dialog as a row of normal_custom_dialog_row_view, labelled with
 * its toString and tagged with the object itself. In multi-choice mode the row checkbox is shown
 * and gets the owner's shared listener. Its drawable depends on whether the owner's selects
 * contains the object. In single-choice mode the checkbox stays hidden.
 */
package com.rennozo.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rennozo.R;

import java.util.List;

public class NormalCustomDialogSelectAdapter extends ArrayAdapter<Object> {

	private boolean isSingleChoice;

	final NormalCustomDialogSelect owner;

	public NormalCustomDialogSelectAdapter(NormalCustomDialogSelect owner, Context context, List<Object> objs,
			boolean isSingleChoice) {
		super(context, R.layout.normal_custom_dialog_row_view, R.id.txt_name, objs);
		this.owner = owner;
		this.isSingleChoice = isSingleChoice;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Lets ArrayAdapter reuse convertView or inflate a new row.
		View row = super.getView(position, convertView, parent);

		Object obj = getItem(position);
		String name = obj.toString();

		TextView txtName = (TextView) row.findViewById(R.id.txt_name);
		txtName.setText(name);
		txtName.setTag(obj);
		CheckBox cbxChecked = (CheckBox) row.findViewById(R.id.cbx_checked);
		// Reset first because recycled rows may still carry a visible checkbox.
		cbxChecked.setVisibility(View.GONE);

		if (!isSingleChoice) {
			cbxChecked.setVisibility(View.VISIBLE);
			cbxChecked.setTag(obj);
			// The look comes from the drawable, not the checked state, and contains matches by
			// equals.
			if (this.owner.selects.contains(obj))
				cbxChecked.setButtonDrawable(R.drawable.btn_check_on);
			else
				cbxChecked.setButtonDrawable(R.drawable.btn_check_off);

			cbxChecked.setOnCheckedChangeListener(owner.cbxOnCheckedChangeListener);
		}

		return row;
	}

}
