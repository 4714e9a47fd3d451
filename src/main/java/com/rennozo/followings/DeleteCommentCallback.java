/*
 * Confirmation callback that deletes a comment: on OK it resolves the message for the owner's
 * folder type and id, then the channel that holds it, and starts a RemoveCommentTask. A null at
 * any step ends it without a message; cancel does nothing.
 */
package com.rennozo.followings;

import com.rennozo.data.Channel;
import com.rennozo.data.UMessage;
import com.rennozo.business.MessageUtil;
import com.rennozo.provider.ChannelManager;
import com.rennozo.util.IDialogCallback;

class DeleteCommentCallback implements IDialogCallback {
    final MessageListFragment owner;
    final String messageId;
    
    DeleteCommentCallback(MessageListFragment owner, String messageId) {
        this.owner = owner;
        this.messageId = messageId;
    }
    
    @Override
    public void onOk() {
        if (messageId == null) {
            return;
        }
        UMessage message = MessageUtil.getMessage(owner.getActivity(), owner.folderType, messageId);
        if (message == null) {
            return;
        }
        Channel ac = ChannelManager.getChannelByMessage(owner.getActivity(), message);
        if (ac == null) {
            return ;
        }
        
        // The task keeps this callback so that it can reach the owner and messageId when it
        // finishes.
        RemoveCommentTask task = new RemoveCommentTask(this, ac, message);
        task.execute();
    }
    
    @Override
    public void onCancel() {
    }
}
