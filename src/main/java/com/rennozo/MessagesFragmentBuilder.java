/*
 * Page builder for the Messages screen that turns a folder and its tab position into a
 * MessageListFragment.
 */
package com.rennozo;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rennozo.data.Folder;
import com.rennozo.followings.MessageListFragment;
import com.rennozo.ui.builder.FolderFragmentPage;
import com.rennozo.util.Log;

	class MessagesFragmentBuilder extends FolderFragmentPage {
		final Messages messages;
		
		MessagesFragmentBuilder(Messages messages, Context context, Folder templateFolder, int index) {
			super(context, templateFolder, index);
			this.messages = messages;
		}

		/**
		 * The position becomes the fragment's page number. The fragment also gets the
		 * currentNotice that Messages holds at the moment it is created.
		 */
		@Override
		protected Fragment createFragment(Folder folder, int position) {
			if (Log.D()) {
				Log.d(this.messages.logTag, "createFragment pageNum=" + position);
			}
			MessageListFragment frag = MessageListFragment.newInstance(position,
					this.messages.currentNotice,
					folder);
			return frag;
		}
	}
