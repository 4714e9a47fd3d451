/*
 * Confirms deletion of the notice currently selected in Notices. OK deletes notices.noticeItem
 * from NoticeCache, then reloads the list; cancel does nothing.
 */
package com.rennozo.app;

import com.rennozo.provider.NoticeCache;
import com.rennozo.util.IDialogCallback;

class NoticesDialogCallback implements IDialogCallback {

    final Notices notices;

    NoticesDialogCallback(Notices notices) {
        this.notices = notices;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onOk() {
        NoticeCache.deleteNotice(notices, notices.noticeItem);
        // Cleared before reloading so that a later action cannot act on the deleted item.
        notices.noticeItem = null;
        notices.reloadNotices();
    }
}
