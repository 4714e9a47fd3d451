package com.rennozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import popup.action.menu.ActionDialog;
import popup.action.menu.ActionMenuItem;

/**
 * The row menu (ActionDialog) and the share menu (VerticalQuickAction with TagActionItem): each
 * opens at its anchor with its items, runs the tapped item's action and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionMenuTest {

	private Button anchor() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Button anchor = new Button(activity);
		anchor.setText("more");
		activity.setContentView(anchor);
		shadowOf(Looper.getMainLooper()).idle();
		return anchor;
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static List<TextView> texts(View v, List<TextView> out) {
		if (v instanceof TextView) {
			out.add((TextView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	@Test
	public void rowMenuRunsTappedItemThenCloses() {
		Button anchor = anchor();
		final ActionDialog menu = new ActionDialog(anchor, new Handler(Looper.getMainLooper()));
		final List<String> ran = new ArrayList<String>();
		final boolean[] dismissed = { false };
		for (final String title : new String[] { "Refresh", "Test account", "Delete" }) {
			ActionMenuItem item = new ActionMenuItem();
			item.setTitle(title);
			// As the app's item listeners do: run the action, then dismiss the menu.
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ran.add(title);
					menu.dismiss();
				}
			});
			menu.addActionItem(item);
		}
		menu.setAnimationStyle(3);
		menu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				dismissed[0] = true;
			}
		});
		menu.showMenu();
		shadowOf(Looper.getMainLooper()).idle();

		PopupWindow window = latestPopup();
		assertNotNull(window);
		assertTrue(window.isShowing());
		List<TextView> items = texts(window.getContentView(), new ArrayList<TextView>());
		assertEquals(3, items.size());
		assertEquals("Test account", items.get(1).getText().toString());

		assertTrue(items.get(1).performClick());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[Test account]", ran.toString());
		assertFalse(window.isShowing());
		assertTrue(dismissed[0]);
	}

	@Test
	public void shareMenuHandsTheTappedItemsTagThenCloses() {
		Button anchor = anchor();
		final VerticalQuickAction[] share = new VerticalQuickAction[1];
		final List<Object> commands = new ArrayList<Object>();
		// As the message lists' share listeners do: read the command from the tapped view's tag,
		// run it, then dismiss the menu.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() instanceof TagActionItem) {
					commands.add(((TagActionItem) v.getTag()).getTag());
				}
				share[0].dismiss();
			}
		};
		share[0] = new VerticalQuickAction(anchor, null);
		String[] titles = { "SMS", "E-mail", "Copy" };
		for (int i = 0; i < titles.length; i++) {
			TagActionItem item = new TagActionItem(11 + i);
			item.setTitle(titles[i]);
			item.setOnClickListener(listener);
			share[0].addActionItems(item);
		}
		share[0].show();
		shadowOf(Looper.getMainLooper()).idle();

		PopupWindow window = latestPopup();
		assertTrue(window.isShowing());
		List<TextView> items = texts(window.getContentView(), new ArrayList<TextView>());
		assertEquals(3, items.size());
		assertEquals("E-mail", items.get(1).getText().toString());

		// The listener sits on the item's container, which carries the item as its tag.
		assertTrue(((View) items.get(1).getParent()).performClick());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[12]", commands.toString());
		assertFalse(window.isShowing());
	}
}
