/*
 * Opens the owner's image popup for the message stored on the clicked view under the
 * R.id.attachMessage tag; views without that tag are ignored.
 */
package com.rennozo.followings;

import android.view.View;

import com.rennozo.R;
import com.rennozo.data.UMessage;
import com.rennozo.util.Log;

class ImageClickListener implements View.OnClickListener {
    final MessageListFragment owner;
    
    ImageClickListener(MessageListFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void onClick(View v) {
        if (Log.D()) {
            Log.d(owner.tag, "imgOnClickListener.click");
        }
        
        UMessage message = (UMessage)v.getTag(R.id.attachMessage);
        
        if (null != message) {
            owner.showImagePopup(message, v);
        }
    }
}
