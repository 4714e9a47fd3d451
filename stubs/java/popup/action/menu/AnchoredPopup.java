/*
 * Stand-in (no registry serves it) for the base class of the action-menu popup library the app
 * was built with: a PopupWindow shown next to an anchor view, closed by a tap outside it or by
 * {@link #dismiss()}. Only the members the app calls.
 */
package popup.action.menu;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class AnchoredPopup {

	protected final View anchor;

	protected final PopupWindow window;

	private View root;

	/**
	 * @param handler the caller's UI handler; all work here runs on the calling (UI) thread, so it
	 *            is not needed.
	 */
	public AnchoredPopup(View anchor, Handler handler) {
		this.anchor = anchor;
		this.window = new PopupWindow(anchor.getContext());
	}

	public void setContentView(View root) {
		this.root = root;
		window.setContentView(root);
	}

	/**
	 * Sets the window up before each show: wrap-content size, focusable, dismissed by an outside
	 * touch (which needs a background).
	 */
	protected void preShow() {
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	public void dismiss() {
		window.dismiss();
	}
}
