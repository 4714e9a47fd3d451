/*
 * Stand-in (no registry serves it) for the action menu of the popup library the app was built
 * with: a row of titled items shown above its anchor (below it when there is no room above). A tap
 * on an item runs the item's listener; the app's listeners dismiss the menu themselves.
 */
package popup.action.menu;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActionDialog extends AnchoredPopup {

	/** Animation style: the menu grows from its centre. */
	public static final int ANIM_GROW_FROM_CENTER = 3;

	private final List<ActionMenuItem> items = new ArrayList<ActionMenuItem>();

	private final LinearLayout track;

	private int animStyle;

	public ActionDialog(View anchor, Handler handler) {
		super(anchor, handler);
		track = new LinearLayout(anchor.getContext());
		track.setOrientation(LinearLayout.HORIZONTAL);
		track.setBackgroundColor(0xEE333333);
		setContentView(track);
	}

	public void addActionItem(ActionMenuItem item) {
		items.add(item);
	}

	public void setAnimationStyle(int style) {
		animStyle = style;
	}

	/**
	 * Shows the menu centred on the anchor.
	 */
	public void showMenu() {
		Rect anchorRect = prepare();
		show(anchorRect.centerX() - track.getMeasuredWidth() / 2, anchorRect);
	}

	/**
	 * Shows the menu with its left edge xOffset pixels right of the anchor's left edge.
	 */
	public void showMenuWithOffset(int xOffset) {
		Rect anchorRect = prepare();
		show(anchorRect.left + xOffset, anchorRect);
	}

	private Rect prepare() {
		preShow();
		if (animStyle == ANIM_GROW_FROM_CENTER) {
			window.setAnimationStyle(android.R.style.Animation_Dialog);
		}
		track.removeAllViews();
		int pad = (int) (12 * anchor.getResources().getDisplayMetrics().density);
		for (ActionMenuItem item : items) {
			TextView view = new TextView(anchor.getContext());
			view.setText(item.getTitle());
			view.setTextColor(Color.WHITE);
			view.setPadding(pad, pad, pad, pad);
			view.setTag(item);
			view.setClickable(true);
			view.setOnClickListener(item.getListener());
			track.addView(view);
		}
		track.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());
	}

	private void show(int x, Rect anchorRect) {
		int y = anchorRect.top - track.getMeasuredHeight();
		if (y < 0) {
			y = anchorRect.bottom;
		}
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
