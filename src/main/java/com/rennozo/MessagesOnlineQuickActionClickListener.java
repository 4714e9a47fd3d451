/*
 * Runs the share-menu command chosen by a click and then closes the menu. The click is ignored
 * when no share menu is open.
 */
package com.rennozo;

import android.view.View;

import com.rennozo.ui.TagActionItem;
import com.rennozo.ui.VerticalQuickAction;

class MessagesOnlineQuickActionClickListener
  implements View.OnClickListener
{
  final MessagesOnline messagesOnline;

  MessagesOnlineQuickActionClickListener(MessagesOnline onlineMessages)
  {
    this.messagesOnline = onlineMessages;
  }

  @Override
  public void onClick(View paramView)
  {
    VerticalQuickAction quickAction = messagesOnline.shareMenu;
    if (quickAction != null)
    {
      if (paramView != null)
      {
        Object tag = paramView.getTag();
        if ((tag instanceof TagActionItem))
        {
          // The action item's own tag must be an Integer command id, or this cast throws
          // ClassCastException.
          int id = ((Integer) ((TagActionItem) tag).getTag()).intValue();
          messagesOnline.runFloatCommand(id);
        }
      }
      // The menu is dismissed after any click while it is open, even one that carries no command.
      quickAction.dismiss();
    }
  }
}
