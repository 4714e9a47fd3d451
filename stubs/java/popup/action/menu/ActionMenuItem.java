/*
 * Stand-in (no registry serves it) for an entry of the action-menu popup library the app was built
 * with: a title and the listener its view runs when tapped.
 */
package popup.action.menu;

import android.view.View;

public class ActionMenuItem {

	private String title;

	private View.OnClickListener listener;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
