/*
 * Shows a list picker in the same normal_custom_dialog layout, filling list_select through
 * NormalCustomDialogSelectAdapter with the objects passed in. One list constructor takes the
 * already-selected objects for multi-choice use; the other takes a uuid and a single-choice flag,
 * and single-choice hides OK. The adapter reads selects from this dialog to draw each row's check
 * mark and gives every row checkbox the shared cbxOnCheckedChangeListener. Item clicks, OK and
 * Cancel go to listener objects handed this dialog.
 */
package com.rennozo.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.util.IDialogCallback;
import com.rennozo.util.Log;

import java.util.List;

public class NormalCustomDialogSelect extends Dialog {

	final static String TAG = "RennoZo." + NormalCustomDialogSelect.class.getSimpleName();

	public String inputStr;

	public String uuid;

	private int title;

	private Context context;

	private String titleStr;

	private TextView textViewTitle;

	private Button btnOk;

	private Button btnCancel;

	private ListView listViewSelect;

	/**
	 * Holds the objects drawn as checked. The adapter calls contains on it for each multi-choice
	 * row, so it must be non-null whenever isSingleChoice is false.
	 */
	List<Object> selects;

	public boolean noHintAgain;

	private CheckBox cbxNoHintAgain;

	IDialogCallback callback;

	private List<Object> objs;

	boolean isSingleChoice;

	public NormalCustomDialogSelect(Context context) {
		super(context);
		this.context = context;
	}

	public NormalCustomDialogSelect(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Log.D()) {
			Log.d(TAG, "onCreate");
		}
		setContentView(R.layout.normal_custom_dialog);
		this.textViewTitle = (TextView) findViewById(R.id.txt_title);
		// Same order as the plain dialog: titleStr, then a positive resource id, then a
		// placeholder.
		if (titleStr != null) {
			this.textViewTitle.setText(titleStr);
		} else if (title <= 0) {
			this.textViewTitle.setText("Custom Dialog Title");
		} else {
			this.textViewTitle.setText(title);
		}
		cbxNoHintAgain = (CheckBox) findViewById(R.id.cbx_nohint_again);
		cbxNoHintAgain.setVisibility(View.GONE);

		listViewSelect = (ListView) findViewById(R.id.list_select);
		// A null list hides the list view, while an empty list still shows it with no rows.
		if (objs == null) {
			listViewSelect.setVisibility(View.GONE);
		} else {
			listViewSelect.setFastScrollEnabled(true);
			listViewSelect.setVerticalFadingEdgeEnabled(false);
			// No divider between rows, a transparent cache colour hint and a fully transparent
			// selector, so pressed rows are not highlighted.
			listViewSelect.setDivider(null);
			listViewSelect.setCacheColorHint(0);
			listViewSelect.getSelector().setAlpha(0);
			NormalCustomDialogSelectAdapter adapter = new NormalCustomDialogSelectAdapter(this, context, objs,
					isSingleChoice);
			listViewSelect.setAdapter(adapter);
			listViewSelect.setVisibility(View.VISIBLE);
			listViewSelect.setOnItemClickListener(new NormalCustomDialogSelectItemClickListener(this));
		}
		btnOk = (Button) findViewById(R.id.button_ok);
		btnOk.setOnClickListener(new NormalCustomDialogSelectOkClickListener(this));
		btnCancel = (Button) findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(new NormalCustomDialogSelectCancelClickListener(this));

		// In single-choice mode only Cancel and the item clicks remain as ways to respond.
		if (isSingleChoice) {
			btnOk.setVisibility(View.GONE);
		}
		super.onCreate(savedInstanceState);

		int width = (int) (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getWidth() * 0.95);
		android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
		if (params.width < width) {
			params.width = width;
			getWindow().setAttributes(params);
		}
	}

	@Override
	public void setTitle(int title) {
		this.title = title;
	}

	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	/**
	 * Leaves isSingleChoice false, so rows show checkboxes driven by selects.
	 */
	public NormalCustomDialogSelect(Context context, int title, IDialogCallback callback, List<Object> objs,
			List<Object> selects) {
		super(context, R.style.RennozoThemeDialog);
		this.title = title;
		this.callback = callback;
		this.objs = objs;
		this.selects = selects;
		this.context = context;
	}

	/**
	 * Leaves selects null.
	 */
	public NormalCustomDialogSelect(Context context, int title, IDialogCallback callback, List<Object> objs,
			String uuid, boolean isSingleChoice) {
		super(context, R.style.RennozoThemeDialog);
		this.title = title;
		this.callback = callback;
		this.objs = objs;
		this.uuid = uuid;
		this.isSingleChoice = isSingleChoice;
		this.context = context;
	}

	/**
	 * Built when the dialog object is constructed, before onCreate. One instance is shared by
	 * every row checkbox.
	 */
	CompoundButton.OnCheckedChangeListener cbxOnCheckedChangeListener = new NormalCustomDialogSelectCheckListener(this);

}
