/*
 * Handles the action buttons of a message list by dispatching to the owning MessageListFragment
 * for the currently selected message. Nothing happens when the adapter has no selected id.
 */
package com.rennozo.followings;

import android.view.View;

import com.rennozo.R;
import com.rennozo.adapter.MessageAdapter;
import com.rennozo.util.Log;

class CommandClickListener implements View.OnClickListener {
    final MessageListFragment owner;
    
    CommandClickListener(MessageListFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void onClick(final View v) {
        if (Log.D()) {
            Log.d(owner.tag, "cmdOnClickListener.click");
        }
        
        // The owner's adapter must be a MessageAdapter; its selectedId names the message the
        // buttons act on.
        String selectedId = ((MessageAdapter)owner.adapter).selectedId;
        if (null == selectedId) {
            return;
        }
        
        switch (v.getId()) {
        case R.id.btn_open:
            owner.launchViewMessage(selectedId);
            break;
        case R.id.btn_del:
            // folderType 11 routes delete and comment to the private-message actions, 10 routes
            // them to the comment actions, and any other value to the message actions. The
            // private-message delete takes no id.
            if (owner.folderType == 11) {
                owner.deletePrivateMessage();
            } else if (owner.folderType == 10) {
            	owner.deleteComment(selectedId);
            } else {
            	owner.deleteMessage(selectedId);
            }
            break;
        case R.id.btn_comment:
        	if (owner.folderType == 11) {
        		owner.startPrivateMsg();
        	} else if (owner.folderType == 10) {
        		owner.launchComment(selectedId);
        	} else {
        		owner.launchCommentsToMessage(selectedId);
        	}
            break;
        case R.id.btn_share:
            owner.showShareMenu(v);
            break;
        case R.id.btn_repost:
            owner.launchRepost(selectedId);
            break;
        case R.id.btn_favorite:
            owner.chooseFavoriteChannels(v, selectedId);
            break;
        default:
            break;
        }
        
    }
}
