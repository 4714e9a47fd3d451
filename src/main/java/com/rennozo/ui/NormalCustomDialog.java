/*
 * Shows a themed message dialog built from the normal_custom_dialog layout. Its optional parts are
 * hint text, a prefilled input box, an extra checkbox, a no-hint-again checkbox and an OK-only
 * mode. Constructors and setters only store values, and onCreate reads them once to fill texts and
 * toggle visibility, so changes made after the dialog is first created do not reach the views.
 * Title and hint each use a string first, then a positive resource id, then a placeholder. Button
 * and checkbox events go to listener objects that are handed this dialog.
 */
package com.rennozo.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.util.IDialogCallback;
import com.rennozo.util.Log;

public class NormalCustomDialog extends Dialog {

	final static String TAG = "RennoZo." + NormalCustomDialog.class.getSimpleName();

	/**
	 * Initial text put into the edit box when needInput is set.
	 */
	public String inputStr;

	boolean needInput;

	private int titleRes;

	private int hintRes;

	private int checkRes;

	private Context context;

	private String titleStr;

	private String hintStr;

	private TextView textViewTitle;

	private Button btnOk;

	private Button btnCancel;

	private TextView textViewHint;

	private View layoutMid;

	EditText edtInput;

	private ListView listViewSelect;

	public boolean noHintAgain;

	private boolean isCheck;

	private CheckBox cbxNoHintAgain;

	private boolean onlyOk;

	/**
	 * Starts as the cbxDefault constructor argument.
	 */
	public boolean cbxDialogResult;

	IDialogCallback callback;

	/**
	 * Uses no dedicated theme. With nothing else set, the title shows the placeholder and the hint
	 * stays hidden.
	 */
	public NormalCustomDialog(Context context) {
		super(context);
		this.context = context;
	}

	public NormalCustomDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	/**
	 * Resource ids of zero or less fall back to placeholders in onCreate.
	 */
	public NormalCustomDialog(Context context, int titleRes, int hintRes, IDialogCallback callback) {
		super(context, R.style.RennozoThemeDialog);
		this.titleRes = titleRes;
		this.hintRes = hintRes;
		this.callback = callback;
		this.context = context;
	}

	/**
	 * A non-zero checkRes shows the extra checkbox row, labelled with that resource.
	 */
	public NormalCustomDialog(Context context, int titleRes, int hintRes, int checkRes, IDialogCallback callback) {
		super(context, R.style.RennozoThemeDialog);
		this.titleRes = titleRes;
		this.hintRes = hintRes;
		this.checkRes = checkRes;
		this.callback = callback;
		this.context = context;
	}

	/**
	 * isCheck makes the no-hint-again checkbox visible.
	 */
	public NormalCustomDialog(Context context, int titleRes, int hintRes, boolean isCheck, IDialogCallback callback) {
		super(context, R.style.RennozoThemeDialog);
		this.titleRes = titleRes;
		this.hintRes = hintRes;
		this.isCheck = isCheck;
		this.callback = callback;
		this.context = context;
	}

	/**
	 * A non-null string wins over any resource id for the same text.
	 */
	public NormalCustomDialog(Context context, String titleStr, String hintStr, IDialogCallback callback) {
		super(context, R.style.RennozoThemeDialog);
		this.hintStr = hintStr;
		this.titleStr = titleStr;
		this.callback = callback;
		this.context = context;
	}

	/**
	 * onlyOk hides Cancel and strips the side margins from OK.
	 */
	public NormalCustomDialog(Context context, String titleStr, String hintStr, boolean cbxDefault, boolean onlyOk,
			IDialogCallback callback) {
		super(context, R.style.RennozoThemeDialog);
		this.hintStr = hintStr;
		this.titleStr = titleStr;
		this.onlyOk = onlyOk;
		this.cbxDialogResult = cbxDefault;
		this.callback = callback;
		this.context = context;
	}

	/**
	 * needInput reveals the middle section and the edit box, prefilled with inputStr.
	 */
	public NormalCustomDialog(Context context, String titleStr, String hintStr, String inputStr, boolean needInput,
			IDialogCallback callback) {
		super(context, R.style.RennozoThemeDialog);
		this.hintStr = hintStr;
		this.titleStr = titleStr;
		this.needInput = needInput;
		this.inputStr = inputStr;
		this.callback = callback;
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Log.D()) {
			Log.d(TAG, "onCreate");
		}
		setContentView(R.layout.normal_custom_dialog);
		this.textViewTitle = (TextView) findViewById(R.id.txt_title);
		// For example, titleStr "Delete?" with titleRes 0 shows "Delete?", while titleStr null
		// with titleRes 0 shows the placeholder.
		if (titleStr != null) {
			this.textViewTitle.setText(titleStr);
		} else if (titleRes <= 0) {
			this.textViewTitle.setText("Custom Dialog Title");
		} else {
			this.textViewTitle.setText(titleRes);
		}
		layoutMid = findViewById(R.id.ll_mid);
		edtInput = (EditText) findViewById(R.id.edt_input);
		// The middle section is only ever made visible here and never hidden, so it keeps its
		// layout default unless input or a hint needs it.
		if (needInput) {
			layoutMid.setVisibility(View.VISIBLE);
			edtInput.setVisibility(View.VISIBLE);
			edtInput.setText(inputStr);
		}
		this.textViewHint = (TextView) findViewById(R.id.txt_hint);
		// Hidden first, so only the two branches with real hint text show it; the placeholder
		// branch leaves it hidden.
		this.textViewHint.setVisibility(View.GONE);
		if (hintStr != null) {
			this.textViewHint.setText(hintStr);
			this.textViewHint.setVisibility(View.VISIBLE);
			layoutMid.setVisibility(View.VISIBLE);
		} else if (hintRes <= 0) {
			this.textViewHint.setText("Custom Dialog Hint.");
			this.textViewHint.setVisibility(View.GONE);
		} else {
			this.textViewHint.setText(hintRes);
			this.textViewHint.setVisibility(View.VISIBLE);
			layoutMid.setVisibility(View.VISIBLE);
		}
		if (checkRes != 0) {
			findViewById(R.id.ll_cbx).setVisibility(View.VISIBLE);
			CheckBox cbx = (CheckBox) findViewById(R.id.cbx_dialog);
			cbx.setText(checkRes);
			cbx.setOnCheckedChangeListener(new NormalCustomDialogCheckListener(this));
		}
		cbxNoHintAgain = (CheckBox) findViewById(R.id.cbx_nohint_again);
		// The listener is attached even when the checkbox stays hidden.
		cbxNoHintAgain.setOnCheckedChangeListener(new NormalCustomDialogNoHintCheckListener(this));
		if (isCheck) {
			cbxNoHintAgain.setVisibility(View.VISIBLE);
		} else {
			cbxNoHintAgain.setVisibility(View.GONE);
		}
		listViewSelect = (ListView) findViewById(R.id.list_select);
		listViewSelect.setVisibility(View.GONE);

		btnOk = (Button) findViewById(R.id.button_ok);
		btnOk.setOnClickListener(new NormalCustomDialogOkClickListener(this));
		btnCancel = (Button) findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(new NormalCustomDialogCancelClickListener(this));
		if (!onlyOk) {
			btnCancel.setVisibility(View.VISIBLE);
		} else {
			btnCancel.setVisibility(View.GONE);
			// The cast requires the OK button's parent in the layout to be a LinearLayout. Zeroing
			// both side margins removes horizontal spacing around the lone button.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnOk.getLayoutParams();
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;
			btnOk.setLayoutParams(layoutParams);
		}
		super.onCreate(savedInstanceState);

		// Widen the dialog to at least 95% of the screen width.
		int width = (int) (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getWidth() * 0.95);
		android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
		// This only grows the window: on a 1080 px display the target is 1026 px. MATCH_PARENT
		// (-1) and WRAP_CONTENT (-2) are negative, so they are always replaced by that pixel
		// width.
		if (params.width < width) {
			params.width = width;
			getWindow().setAttributes(params);
		}
	}

	/**
	 * Overrides Dialog.setTitle without calling super, so it only stores the id for onCreate to
	 * place in txt_title.
	 */
	@Override
	public void setTitle(int titleRes) {
		this.titleRes = titleRes;
	}

	public void setHint(int hintRes) {
		this.hintRes = hintRes;
	}

	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	public void setHintStr(String hintStr) {
		this.hintStr = hintStr;
	}

	/**
	 * An OutOfMemoryError while showing is passed to AppStatusUtil.onMemoryOverflow and not
	 * rethrown, so the caller gets no exception and the dialog may not appear.
	 */
	@Override
	public void show() {
		try {
			super.show();
		} catch (OutOfMemoryError e) {
			AppStatusUtil.onMemoryOverflow(getContext());
		}
	}
}
