/*
 * Loads the next page of comments for the owner's message in the background, then merges them into
 * the owner's list. Comments are merged without duplicates, keyed by comment id. The owner's
 * totalCount is set before the fetch, so afterwards it shows whether anything new arrived.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.channel.weibo.Comment;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

import java.util.ArrayList;

class CommentsLoadTask extends BackgroundTask {
	
	final CommentsToMessage owner;

	CommentsLoadTask(CommentsToMessage owner) {
		this.owner = owner;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return loadComments(params);
	}
	
	protected ArrayList<Comment> loadComments(Object... params) {
		if (Log.D()) {
			Log.d(owner.logTag, "doInBackground");
		}
		// This snapshot is the count before merging. showComments compares against it to detect
		// that nothing new was added.
		owner.totalCount = owner.comments.size();
		// The page is advanced before the fetch, so each run asks for the next page.
		owner.advancePage();
		return WeiboMessages.getWeiboComments(owner, owner.channel, owner.messageId, owner.paging);
	}

	@Override
	protected void onPostExecute(Object result) {
		// The result may be null; showComments treats anything that is not an ArrayList as a
		// network failure.
		showComments((ArrayList<Comment>) result);
	}
	
	protected void showComments(ArrayList<Comment> result) {
		if (Log.D()) {
			Log.d(owner.logTag,
					"onPostExecute comments.size() = " + owner.comments.size()
					+ ", result = " + result);
		}

		owner.hideProgress();
		if (owner.listView.getEmptyView() != null) {
			owner.listView.getEmptyView().setVisibility(View.GONE);
		}
		
		// A null result fails this check and produces the network toast.
		if (!(result instanceof ArrayList<?>)) {
			if (Log.D()) {
				Log.d(owner.logTag, "onPostExecute ! (result instanceof List<?>) ");
			}
			owner.listView.getEmptyView().setVisibility(View.GONE);
			Toast.makeText(owner, R.string.network_exception,
					Toast.LENGTH_SHORT).show();
		} else if (result.size() <= 0 && owner.comments.size() == 0) {
			if (Log.D()) {
				Log.d(owner.logTag,
						"onPostExecute (result.size() <= 0)&&(comments.size() == 0) ");
			}
			owner.listView.getEmptyView().setVisibility(View.GONE);
			Toast.makeText(owner, R.string.msg_empty_comment,
					Toast.LENGTH_SHORT).show();
		} else {
			for (Comment comment : result) {
				long id = comment.id;
				// Ids already seen are skipped, so overlapping pages add nothing twice.
				if (!owner.commentIds.contains(id)) {
					owner.commentIds.add(id);
					owner.comments.add(comment);
				}
			}
			if (Log.D()) {
				Log.d(owner.logTag, "comments = " + String.valueOf(owner.comments));
			}
			
			// If the size is unchanged, nothing new arrived. For example, 20 loaded before and 20
			// after means all comments are shown.
			if (owner.comments.size() == owner.totalCount) {
				Toast.makeText(owner, R.string.msg_all_comment,
						Toast.LENGTH_SHORT).show();
			}
			
			owner.initList();
			owner.refreshView();
		}
	}
}
