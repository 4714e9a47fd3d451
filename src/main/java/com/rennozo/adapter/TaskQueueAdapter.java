/*
 * Shows the queued tasks and runs them, each list item being a task id. getView loads the TaskItem
 * from TaskQueueManager and fills in the channel's avatar and screen name, the creation time, and
 * the type and content from the task's JSON payload. It also wires the row's delete and pause
 * buttons to their listeners. executeTask parses the same payload, calls the WeiboMessages method
 * matching taskType with up to retryCount attempts, and returns the last call's result. The
 * listener classes reach back into this adapter for its context and to refresh the list.
 */
package com.rennozo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.data.TaskItem;
import com.rennozo.provider.ChannelManager;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.ResourceLoader;
import com.rennozo.util.WeiboMessages;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonNode;

/**
 * Adapter listing the queued tasks, showing the channel avatar, the task type
 * and the content of each task.
 */
public class TaskQueueAdapter extends ArrayAdapter<String> {

    private ResourceLoader imageLoader;


    /**
     * Items are task id strings; ArrayAdapter writes each id into textViewResourceId before
     * getView fills the rest of the row.
     */
    public TaskQueueAdapter(Context context, int layoutResourceId, int textViewResourceId,
                            List<String> objects, ResourceLoader imageLoader) {
        super(context, layoutResourceId, textViewResourceId, objects);
        this.imageLoader = imageLoader;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        TextView nicknameTextView = (TextView) view.findViewById(R.id.txt_nickname);
        TextView typeTextView = (TextView) view.findViewById(R.id.txt_type);
        TextView timeTextView = (TextView) view.findViewById(R.id.txt_time);

        TextView contentTextView = (TextView) view.findViewById(R.id.txt_content);
        ImageView okImageView = (ImageView) view.findViewById(R.id.launch_ok);
        ImageView errorImageView = (ImageView) view.findViewById(R.id.launch__error);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading);

        ImageView entryImageView = (ImageView) view.findViewById(R.id.img_portrait);
        // Image and tag are reset first, so a recycled row never shows the previous task's avatar
        // and rows without a channel show the default icon.
        ImageUtils.setImageResourceSafely(entryImageView, R.drawable.head_icon);
        entryImageView.setTag(null);

        String taskId = getItem(position);
        // A missing task leaves only the reset avatar; the text views keep whatever ArrayAdapter
        // or an earlier binding put there.
        TaskItem task = TaskQueueManager.getInstance(getContext()).getTaskItem(taskId);

        if (task != null) {
            int fontsize = AppStatusUtil.getFontSize(getContext());
            // Time text is 14/15 of the user's font size, rounded down by integer division: 15
            // gives 14 and 20 gives 18.
            int tinysize = (fontsize * 14)/ 15 ;

            typeTextView.setTextSize(fontsize);
            contentTextView.setTextSize(fontsize);
            nicknameTextView.setTextSize(fontsize);
            timeTextView.setTextSize(tinysize);

            String timeStr = MessageUtil.formatTime(task.created);
            timeTextView.setText(timeStr);

            Channel  channel = ChannelManager.getChannelById(getContext(), task.channelId);

            if (channel != null) {
                loadAvatar(channel, entryImageView, channel.profile);
                // The screen name is blank when the channel has no profile.
                nicknameTextView.setText(channel.profile != null ? channel.profile.screen_name : "");
            }

            JsonNode jsonNode = null;
            try {
                // A payload that fails to parse leaves jsonNode null and prints the stack trace;
                // the buttons and the type and content text are then skipped for this row.
                jsonNode = CommonUtils.parseJson(task.content);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (jsonNode != null) {
                TextView cancel = (TextView) view.findViewById(R.id.btn_cancel);
                cancel.setOnClickListener(new TaskDeleteClickListener(this, taskId));

                final TextView pause = (TextView) view.findViewById(R.id.btn_launch);
                // The label starts from the pause flag: 0 shows "暂停" and anything else "恢复". A
                // task with state 1 shows the error icon and always gets "恢复", overriding the
                // flag. TaskPauseClickListener later reads this label to decide what a click does.
                if ( task.pause == 0 ) {
                    pause.setText("暂停");
                } else {
                    pause.setText("恢复");
                }
                if (task.state == 1) {
                    errorImageView.setVisibility(View.VISIBLE);
                    pause.setText("恢复");
                } else {
                    errorImageView.setVisibility(View.GONE);
                }
                // New listeners are built on every bind, so each one carries this row's task id
                // and views.
                pause.setOnClickListener(new TaskPauseClickListener(this, taskId, progressBar, okImageView, errorImageView, task));

                // Every listed type shows the payload's "content" field, empty when absent; only
                // the type label differs, and several types share a label. An unlisted type leaves
                // the type and content text untouched.
                switch (task.taskType) {
                    case 3:
                        typeTextView.setText(R.string.task_newweibo);
                        contentTextView.setText(CommonUtils.getJsonString(jsonNode, "content", ""));
                        break;
                    case 4:
                        typeTextView.setText(R.string.task_newweibo);
                        contentTextView.setText(CommonUtils.getJsonString(jsonNode, "content", ""));
                        break;
                    case 5:
                        typeTextView.setText(R.string.task_delete_msg);
                        contentTextView.setText(CommonUtils.getJsonString(jsonNode, "content", ""));
                        break;
                    case 6:
                        typeTextView.setText(R.string.task_newweibo);
                        contentTextView.setText(CommonUtils.getJsonString(jsonNode, "content", ""));
                        break;
                    case 7:
                        typeTextView.setText(R.string.task_comment);
                        contentTextView.setText(CommonUtils.getJsonString(jsonNode, "content", ""));
                        break;
                    case 8:
                        typeTextView.setText(R.string.task_delete_msg);
                        contentTextView.setText(CommonUtils.getJsonString(jsonNode, "content", ""));
                        break;
                    case 9:
                        typeTextView.setText(R.string.task_comment);
                        contentTextView.setText(CommonUtils.getJsonString(jsonNode, "content", ""));
                        break;
                    case 11:
                        typeTextView.setText(R.string.task_private);
                        contentTextView.setText(CommonUtils.getJsonString(jsonNode, "content", ""));
                        break;
                    case 12:
                        typeTextView.setText(R.string.task_delete_msg);
                        contentTextView.setText(CommonUtils.getJsonString(jsonNode, "content", ""));
                        break;
                    case 13:
                        typeTextView.setText(R.string.task_add_following);
                        contentTextView.setText(CommonUtils.getJsonString(jsonNode, "content", ""));
                        break;
                    case 14:
                        typeTextView.setText(R.string.task_delete_following);
                        contentTextView.setText(CommonUtils.getJsonString(jsonNode, "content", ""));
                        break;
                    case 15:
                        typeTextView.setText(R.string.task_favorite);
                        contentTextView.setText(CommonUtils.getJsonString(jsonNode, "content", ""));
                        break;
                    case 16:
                        typeTextView.setText(R.string.task_delete_favorite);
                        contentTextView.setText(CommonUtils.getJsonString(jsonNode, "content", ""));
                        break;
                    case 17:
                        typeTextView.setText(R.string.task_delete_msg);
                        contentTextView.setText(CommonUtils.getJsonString(jsonNode, "content", ""));
                        break;
                    default:
                        break;
                }
            }
        }
        return view;
    }

    /**
     * Loading is skipped when the profile or its image URL is null; the view's tag is set to the
     * URL before the task is queued with ImageUtils.imageSetter.
     */
    private void loadAvatar(Channel channel, ImageView entryImageView, Profile profile) {
        final String avatarUrl;
        ImageUtils.setImageResourceSafely(entryImageView, R.drawable.head_icon);
        entryImageView.setTag(null);
        if (profile != null && (avatarUrl = profile.profile_image_url) != null) {
            if (channel != null) {
                entryImageView.setTag(avatarUrl);
                imageLoader.addImageTask(channel, avatarUrl, 2, entryImageView, ImageUtils.imageSetter);
            }
        }
    }

    final Object executeTask(TaskItem task) {
        // Defaults to false, which is returned unchanged when the payload doesn't parse, the type
        // is unlisted, or retryCount is zero or less so that no call runs.
        Object object = false;

        // Whatever getChannelById returns, null included, is passed to every WeiboMessages call
        // below.
        Channel channel = ChannelManager.getChannelById(getContext(), task.channelId);

        JsonNode jsonNode = null;
        try {
            jsonNode = CommonUtils.parseJson(task.content);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (jsonNode == null) {
            return object;
        }

        // Each case repeats its call up to retryCount times and stops at the first Boolean true.
        // With retryCount 3 and results false, false, true, the call runs three times and true is
        // returned. Cases 11, 13 and 15 also stop on a WeiboException.
        int repeatNumber = task.retryCount;
        switch (task.taskType) {
            //默认参数，content
            case 3: {
                String content = CommonUtils.getJsonString(jsonNode, "content", "");

                for (int i = 0; i < repeatNumber; ++i) {
                    object = WeiboMessages.sendStatus(getContext(), channel, content);
                    if ((object instanceof Boolean) &&
                            (Boolean) object) {
                        break;
                    }
                }
            }
            break;
            //默认参数，content，filepath
            case 4: {
                String content = CommonUtils.getJsonString(jsonNode, "content", "");
                String filepath = CommonUtils.getJsonString(jsonNode, "filepath", "");
                for (int i = 0; i < repeatNumber; ++i) {
                    // Checked on every attempt: a non-empty filepath uploads that file with the
                    // text, while an empty one sends a text-only status.
                    if (filepath != null && !filepath.equals("")) {
                        object = WeiboMessages.uploadStatus(getContext(), channel, content, new File(filepath));
                    } else {
                        object = WeiboMessages.sendStatus(getContext(), channel, content);
                    }
                    if ((object instanceof Boolean) &&
                            (Boolean) object) {
                        break;
                    }
                }
            }
            break;
            case 5: {
                String sid = CommonUtils.getJsonString(jsonNode, "sid", "");
                for (int i = 0; i < repeatNumber; ++i) {
                    // sid is parsed with Long.parseLong on every attempt, as in cases 8, 15 and
                    // 16; an empty or non-numeric sid throws NumberFormatException, which this
                    // method doesn't catch.
                    object = WeiboMessages.destroyStatus(this.getContext(), channel, Long.parseLong(sid));
                    if ((object instanceof Boolean) &&
                            (Boolean) object) {
                        break;
                    }
                }
            }
            break;
            //默认参数，content，weiboid
            case 6: {
                String content = CommonUtils.getJsonString(jsonNode, "content", "");
                String sid = CommonUtils.getJsonString(jsonNode, "sid", "");
                for (int i = 0; i < repeatNumber; ++i) {
                    // Unlike case 5, the repost call takes sid as a string, so no number parsing
                    // happens here.
                    object = WeiboMessages.repost(getContext(), channel, sid, content);
                    if ((object instanceof Boolean) &&
                            (Boolean) object) {
                        break;
                    }
                }

            }
            break;
            //默认参数，content，weiboid
            case 7: {
                String content = CommonUtils.getJsonString(jsonNode, "content", "");
                String sid = CommonUtils.getJsonString(jsonNode, "sid", "");
                for (int i = 0; i < repeatNumber; ++i) {
                    object = WeiboMessages.updateWeiboComment(getContext(), channel, content, sid, null);
                    if ((object instanceof Boolean) &&
                            (Boolean) object) {
                        break;
                    }
                }
            }
            break;
            //默认参数，commentid
            case 8: {
                String sid = CommonUtils.getJsonString(jsonNode, "sid", "");
                for (int i = 0; i < repeatNumber; ++i) {
                    object = WeiboMessages.destroyWeiboComment(getContext(), channel, Long.parseLong(sid));
                    if ((object instanceof Boolean) &&
                            (Boolean) object) {
                        break;
                    }
                }
                // Cases 8, 9 and 11 remove the task from the queue after the loop whether or not
                // any attempt succeeded; the other cases don't remove it here.
                TaskQueueManager.getInstance(getContext()).removeTask(task.id);
            }
            break;
            //默认参数，content，weiboid, commentid
            case 9: {
                String content = CommonUtils.getJsonString(jsonNode, "content", "");
                String sid = CommonUtils.getJsonString(jsonNode, "sid", "");
                String cid = CommonUtils.getJsonString(jsonNode, "cid", "");

                for (int i = 0; i < repeatNumber; ++i) {
                    object = WeiboMessages.reply(getContext(), channel, sid, cid, content);
                    if ((object instanceof Boolean) &&
                            (Boolean) object) {
                        break;
                    }
                }
                TaskQueueManager.getInstance(getContext()).removeTask(task.id);
            }
            break;
            //默认参数，content，userid
            case 11: {
                String content = CommonUtils.getJsonString(jsonNode, "content", "");
                String userid = CommonUtils.getJsonString(jsonNode, "userid", "");
                for (int i = 0; i < repeatNumber; ++i) {
                    object = WeiboMessages.sendDirectMessage(getContext(), channel, userid, content);
                    if ((object instanceof Boolean)) {
                        if ((Boolean) object) {
                            break;
                        }
                    } else if (object instanceof WeiboException) {
                        // A WeiboException whose status code isn't -1 ends the retries at once, so
                        // only -1 or a false result is tried again.
                        if (((WeiboException) object).getStatusCode() != -1) {
                            break;
                        }
                    }


                }
                TaskQueueManager.getInstance(getContext()).removeTask(task.id);
            }
            break;
            //默认参数，msgid
            case 12: {
                String messageId = CommonUtils.getJsonString(jsonNode, "sid", "");
                for (int i = 0; i < repeatNumber; ++i) {
                    object = WeiboMessages.destroyDirectMessage(getContext(), channel, messageId);
                    if ((object instanceof Boolean) &&
                            (Boolean) object) {
                        break;
                    }
                }
            }
            break;
            //默认参数，userid
            case 13: {
                String userid = CommonUtils.getJsonString(jsonNode, "userid", "");
                for (int i = 0; i < repeatNumber; ++i) {
                    object = WeiboMessages.follow(getContext(), channel, userid);
                    if ((object instanceof Boolean)) {
                        if ((Boolean) object) {
                            break;
                        }
                    } else if (object instanceof WeiboException) {
                        if (((WeiboException) object).getStatusCode() != -1) {
                            break;
                        }
                    }
                }
            }
            break;
            //默认参数，userid
            case 14: {
                String userid = CommonUtils.getJsonString(jsonNode, "userid", "");
                for (int i = 0; i < repeatNumber; ++i) {
                    object = WeiboMessages.unfollow(getContext(), channel, userid);
                    if ((object instanceof Boolean) &&
                            (Boolean) object) {
                        break;
                    }
                }
            }
            break;
            //默认参数，weiboid
            case 15: {
                String sid = CommonUtils.getJsonString(jsonNode, "sid", "");
                for (int i = 0; i < repeatNumber; ++i) {
                    object = WeiboMessages.createFavorite(getContext(), channel, Long.parseLong(sid));
                    if ((object instanceof Boolean)) {
                        if ((Boolean) object) {
                            break;
                        }
                    } else if (object instanceof WeiboException) {
                        if (((WeiboException) object).getStatusCode() != -1) {
                            break;
                        }
                    }
                }
            }
            break;
            //默认参数，weiboid
            case 16: {
                String msgid = CommonUtils.getJsonString(jsonNode, "sid", "");
                for (int i = 0; i < repeatNumber; ++i) {
                    object = WeiboMessages.destroyFavorite(getContext(), channel, Long.parseLong(msgid));
                    if ((object instanceof Boolean) &&
                            (Boolean) object) {
                        break;
                    }
                }
            }
            break;
            //默认参数，msgids，使用","分隔
            case 17: {
                String msgids = CommonUtils.getJsonString(jsonNode, "sid", "");
                // Ids are sent in batches of at most 19, comma-joined with the trailing comma
                // removed, and each batch gets its own retry loop. 45 ids go out as batches of 19
                // and 19 inside the loop, then 7 in the block after it. An empty sid splits into
                // one empty string, so one call is made with an empty id list.
                String[] list = msgids.split(",");
                int MaxDestroyMessages = 19;

                int length = list.length;
                int number = 0;
                StringBuffer tempStrBuff = new StringBuffer();
                for (int i = 0; i < length; ++i) {
                    ++number;
                    tempStrBuff.append(list[i]);
                    tempStrBuff.append(",");
                    if (number >= MaxDestroyMessages) {
                        tempStrBuff.deleteCharAt(tempStrBuff.length() - 1);
                        for (int j = 0; j < repeatNumber; ++j) {
                            object = WeiboMessages.destroyDirectMessages(getContext(), channel, tempStrBuff.toString());
                            if ((object instanceof Boolean) &&
                                    (Boolean) object) {
                                break;
                            }
                        }
                        // Buffer and counter restart after each full batch; when the id count is
                        // an exact multiple of 19 the buffer ends empty and no extra call follows.
                        tempStrBuff = new StringBuffer();
                        number = 0;
                    }
                }
                if (tempStrBuff.length() > 0) {
                    tempStrBuff.deleteCharAt(tempStrBuff.length() - 1);

                    for (int i = 0; i < repeatNumber; ++i) {
                        object = WeiboMessages.destroyDirectMessages(getContext(), channel, tempStrBuff.toString());
                        if ((object instanceof Boolean) &&
                                (Boolean) object) {
                            break;
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
        // Only the last call's result is returned, so in case 17 the results of earlier batches
        // are overwritten.
        return object;
    }
}
