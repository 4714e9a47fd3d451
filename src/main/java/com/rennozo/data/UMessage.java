package com.rennozo.data;

import android.net.Uri;

import com.rennozo.util.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

/**
 * Both constructors set doc_type to DOC_TYPE, which tags this record's documents as messages in
 * BaseData.
 */
public class UMessage extends BaseData {
    public static final String DOC_TYPE = "m";

    public static final String AUTHORITY = "com.rennozo.UMessage";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rennozo.umessage";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.rennozo.umessage";

    public static final int SHARE_PUBLIC = 10;

    /**
     * Every URI below shares the scheme and AUTHORITY and differs only in its trailing path.
     */
    public static final Uri CONTENT_URI_INBOX_ALL = Uri.parse("content://" + AUTHORITY + "/inbox/all");
    public static final Uri CONTENT_URI_INBOX_UNREAD = Uri.parse("content://" + AUTHORITY + "/inbox/unread");
    public static final Uri CONTENT_URI_ARCHIVE = Uri.parse("content://" + AUTHORITY + "/archive");
    public static final Uri CONTENT_URI_TRASH = Uri.parse("content://" + AUTHORITY + "/trash");
    public static final Uri CONTENT_URI_ONLINE = Uri.parse("content://" + AUTHORITY + "/online");

    public static final String WHERE_LATEST = "latest";

    public static final int MSG_TYPE_NORMAL = 1;
    public static final int MSG_TYPE_REPLY = 2;
    public static final int MSG_TYPE_FORWARD = 3;
    public static final int MSG_TYPE_COMMENT = 4;
    public static final int MSG_TYPE_PRIVATE = 5;

    public static final String ATTACH_TYPE = "attachType";
    public static final int ATTACH_TYPE_IMG = 1;
    public static final String ATTACH_THUMB = "thumbnail_pic";
    public static final String ATTACH_MIDDLE = "bmiddle_pic";
    public static final String ATTACH_ORIGIN = "original_pic";

    /**
     * Each FLAG1 constant is a separate bit, 1 through 1 << 13, so they combine in msgFlag1 with |
     * and are tested with &; for example READ | STARRED gives 3.
     */
    public static final int FLAG1_READ = 1;
    public static final int FLAG1_STARRED = 1 << 1;
    public static final int FLAG1_ARCHIVED = 1 << 2;
    public static final int FLAG1_SENT = 1 << 3;
    public static final int FLAG1_DRAFT = 1 << 4;
    public static final int FLAG1_COMMENT = 1 << 6;
    public static final int FLAG1_SHARE = 1 << 5;
    public static final int FLAG1_LIKE = 1 << 7;
    public static final int FLAG1_DISLIKE = 1 << 8;
    public static final int FLAG1_TRUNCATED = 1 << 9;
    public static final int FLAG1_TRASHED = 1 << 10;
    public static final int FLAG1_CHANNEL_STARRED = 1 << 11;
    public static final int FLAG1_NOTICED = 1 << 12;
    public static final int FLAG1_SENDING = 1 << 13;

    /**
     * Kept as text; getInnerId turns it into a long, falling back to 0.
     */
    public String innerId;
    public String sender;
    public String to;
    public String cc;
    public String bcc;
    public String topic;
    public String subject;
    public String body;
    /**
     * The message this one refers to; the attachment getters follow it at most two levels deep.
     */
    public UMessage orgMsg;
    public long messageTime;
    public Profile senderInfo;
    public String nickName;
    public String userName;
    public String msgMemo;
    public JsonNode attachment;
    public JsonNode appFields;
    public JsonNode locInfo;
    public JsonNode sensorInfo;
    public int msgFlag1;
    public int msgFlag2;
    public int msgType;
    public int shareLevel;
    public int msgScore;
    public int totalScore;
    public int countScore;
    public int countForward;
    public int countComment;
    public int latitude;
    public int longitude;
    public int altitude;
    public long receiveTime;
    public String refUuid;
    public JsonNode channelInfo;
    public ArrayList<String> zoneIds;
    public ArrayList<String> tags;
    public ArrayList<String> inChannelIds;
    public ArrayList<String> outChannelIds;

    public int appId;
    public ArrayList<Integer> appTypes;


    /**
     * Leaves _id unset, whereas the two-argument constructor assigns one from
     * CommonUtils.generateUuid().
     */
    public UMessage() {
        this.doc_type = DOC_TYPE;
    }

    public UMessage(int appId, ArrayList<Integer> appTypes) {
        this._id = CommonUtils.generateUuid();
        this.doc_type = DOC_TYPE;
        this.appId = appId;
        this.appTypes = appTypes;
    }

    /**
     * The first level whose attachment has an attachType key decides the result, even when that
     * type is not an image. For example, if this message's attachType is 2 and orgMsg's is 1, the
     * answer is false. A deeper level is consulted only when the level above has no attachment or
     * no such key.
     */
    public boolean hasImgAttach() {
        if (this.attachment != null && this.attachment.has(ATTACH_TYPE)) {
            int attachType = this.attachment.get(ATTACH_TYPE).getIntValue();
            return attachType == ATTACH_TYPE_IMG;

        } else if (this.orgMsg != null) {
            if (orgMsg.attachment != null && orgMsg.attachment.has(ATTACH_TYPE)) {
                int attachType = orgMsg.attachment.get(ATTACH_TYPE).getIntValue();
                return attachType == ATTACH_TYPE_IMG;

            } else if (orgMsg.orgMsg != null) {
                if (orgMsg.orgMsg.attachment != null && orgMsg.orgMsg.attachment.has(ATTACH_TYPE)) {
                    int attachType = orgMsg.orgMsg.attachment.get(ATTACH_TYPE).getIntValue();
                    return attachType == ATTACH_TYPE_IMG;
                }
            }
        }
        return false;
    }

    /**
     * Like the other JsonNode converters, this gives null for a null field and otherwise the
     * node's JSON text, which the matching fill* method parses back.
     */
    public String convertAttachmentStr() {
        return (this.attachment == null) ? null : this.attachment.toString();
    }

    public String convertAppFieldStr() {
        return (this.appFields == null) ? null : this.appFields.toString();
    }

    public String convertSensorInfoStr() {
        return (this.sensorInfo == null) ? null : this.sensorInfo.toString();
    }

    /**
     * An IOException from CommonUtils.toJson becomes null, so callers cannot tell a failed write
     * from a missing value.
     */
    public String convertOrgMsgStr() {
        try {
            return CommonUtils.toJson(this.orgMsg);
        } catch (IOException e) {
            return null;
        }
    }

    public String convertSenderInfo() {
        try {
            return CommonUtils.toJson(this.senderInfo);
        } catch (IOException e) {
            return null;
        }
    }

    public String convertChannelInfoStr() {
        return (this.channelInfo == null) ? null : this.channelInfo.toString();
    }

    /**
     * A leading comma and one after each tag are written, so ["a","b"] becomes ",a,b," and an
     * empty list becomes ",". A tag that itself contains a comma comes back from fillTags as two
     * tags.
     */
    public String convertTagsStr() {
        if (this.tags == null) {
            return null;
        }
        StringBuilder tags = new StringBuilder();
        tags.append(',');
        for (String tag : this.tags) {
            tags.append(tag).append(',');
        }
        return tags.toString();
    }

    public String convertInChannelIdsStr() {
        if (this.inChannelIds == null) {
            return null;
        }
        StringBuilder inChannels = new StringBuilder();
        inChannels.append(',');
        for (String tag : this.inChannelIds) {
            inChannels.append(tag).append(',');
        }
        return inChannels.toString();
    }

    public String convertOutChannelIdsStr() {
        if (this.outChannelIds == null) {
            return null;
        }
        StringBuilder outChannels = new StringBuilder();
        outChannels.append(',');
        for (String tag : this.outChannelIds) {
            outChannels.append(tag).append(',');
        }
        return outChannels.toString();
    }

    /**
     * Each Integer is written as its int value, so [1, 5] becomes ",1,5,".
     */
    public String convertAppTypesStr() {
        if (this.appTypes == null) {
            return null;
        }
        StringBuilder _appTypes = new StringBuilder();
        _appTypes.append(',');
        for (Integer appType : this.appTypes) {
            _appTypes.append(appType.intValue()).append(',');
        }
        return _appTypes.toString();
    }

    public String convertLocInfoStr() {
        return (this.locInfo == null) ? null : this.locInfo.toString();
    }

    /**
     * Splitting ",0,3,x," gives "", "0", "3", "x". The empty piece and "x" throw
     * NumberFormatException and are skipped, and 0 fails the > 0 test, so only [3] is kept. A null
     * input clears the list, while "," yields an empty list.
     */
    public void fillAppTypes(String appTypesStr) {
        if (appTypesStr == null) {
            this.appTypes = null;
            return;
        }
        String[] parts = appTypesStr.split(",");
        ArrayList<Integer> appTypes = new ArrayList<Integer>();
        for (String sPart : parts) {
            try {
                Integer appId = Integer.valueOf(sPart);
                if (appId > 0) {
                    appTypes.add(appId);
                }
            } catch (NumberFormatException nfe) {
                continue;
            }
        }
        this.appTypes = appTypes;
    }

    /**
     * Empty pieces are dropped, so the leading comma written by convertTagsStr adds nothing. Input
     * like ",a,,b," gives [a, b].
     */
    public void fillTags(String tagsStr) {
        if (tagsStr == null) {
            this.tags = null;
            return;
        }
        String[] parts = tagsStr.split(",");
        ArrayList<String> tags = new ArrayList<String>();
        for (String sPart : parts) {
            if (sPart != null && sPart.length() != 0) {
                tags.add(sPart);
            }
        }
        this.tags = tags;
    }

    public void fillInChannelIds(String inChannelIdsStr) {
        if (inChannelIdsStr == null) {
            this.inChannelIds = null;
            return;
        }
        String[] parts = inChannelIdsStr.split(",");
        ArrayList<String> inChannels = new ArrayList<String>();
        for (String sPart : parts) {
            if (sPart != null && sPart.length() != 0) {
                inChannels.add(sPart);
            }
        }
        this.inChannelIds = inChannels;
    }

    public void fillOutChannelIds(String outChannelsStr) {
        if (outChannelsStr == null) {
            this.outChannelIds = null;
            return;
        }
        String[] parts = outChannelsStr.split(",");
        ArrayList<String> outChannels = new ArrayList<String>();
        for (String sPart : parts) {
            if (sPart != null && sPart.length() != 0) {
                outChannels.add(sPart);
            }
        }
        this.outChannelIds = outChannels;
    }

    /**
     * A parse failure sets the field to null, replacing whatever attachment was there before; the
     * other JSON fill* methods behave the same way.
     */
    public void fillAttachment(String attachStr) {
        try {
            this.attachment = CommonUtils.parseJson(attachStr);
        } catch (IOException e) {
            this.attachment = null;
        }
    }

    public void fillAppFields(String appFieldsStr) {
        try {
            this.appFields = CommonUtils.parseJson(appFieldsStr);
        } catch (IOException e) {
            this.appFields = null;
        }
    }

    /**
     * Gives null when appFields is null or has no entry under the given name; otherwise it gives
     * the entry's text value.
     */
    public String getAppField(String field) {
        if (this.appFields != null) {
            JsonNode node = this.appFields.get(field);
            if (node != null) {
                return node.getTextValue();
            }
        }
        return null;
    }

    public void fillLocInfo(String locInfoStr) {
        try {
            this.locInfo = CommonUtils.parseJson(locInfoStr);
        } catch (IOException e) {
            this.locInfo = null;
        }
    }

    public void fillSensorInfo(String sensorInfoStr) {
        try {
            this.sensorInfo = CommonUtils.parseJson(sensorInfoStr);
        } catch (IOException e) {
            this.sensorInfo = null;
        }
    }

    /**
     * Counterpart of convertOrgMsgStr: the nested message is rebuilt as a full UMessage, including
     * any orgMsg of its own.
     */
    public void fillOrgMsg(String orgMsgStr) {
        try {
            this.orgMsg = CommonUtils.fromJson(orgMsgStr, UMessage.class);
        } catch (IOException e) {
            this.orgMsg = null;
        }
    }

    public void fillSenderInfo(String sendInfoStr) {
        try {
            this.senderInfo = CommonUtils.fromJson(sendInfoStr, Profile.class);
        } catch (IOException e) {
            this.senderInfo = null;
        }
    }

    public void fillChannelInfo(String channelInfoStr) {
        try {
            this.channelInfo = CommonUtils.parseJson(channelInfoStr);
        } catch (IOException e) {
            this.channelInfo = null;
        }
    }

    /**
     * Uses the same ",id1,id2," form as the other list converters, and fillZoneIds reads it back.
     */
    public String convertZoneIdsStr() {
        if (this.zoneIds == null) {
            return null;
        }
        StringBuilder zoneIds = new StringBuilder();
        zoneIds.append(',');
        for (String zoneId : this.zoneIds) {
            zoneIds.append(zoneId).append(',');
        }
        return zoneIds.toString();
    }

    public void fillZoneIds(String zoneIdsStr) {
        if (zoneIdsStr == null) {
            this.zoneIds = null;
            return;
        }
        String[] parts = zoneIdsStr.split(",");
        ArrayList<String> zoneIds = new ArrayList<String>();
        for (String sPart : parts) {
            if (sPart != null && sPart.length() != 0) {
                zoneIds.add(sPart);
            }
        }
        this.zoneIds = zoneIds;
    }

    /**
     * Only the first inbound channel is returned; null covers both a null list and an empty one.
     */
    public String getInChannelId() {
        if (this.inChannelIds == null || this.inChannelIds.size() == 0) {
            return null;
        } else {
            return this.inChannelIds.get(0);
        }
    }

    /**
     * Uses the same precedence as hasImgAttach. If this message's attachment lacks thumbnail_pic
     * but orgMsg's has it, orgMsg's value is returned. If this message's attachment has the key,
     * its getTextValue result is returned even when that result is null.
     */
    public String getAttachThumbUrl() {
        if (this.attachment != null && this.attachment.has(ATTACH_THUMB)) {
            return this.attachment.get(ATTACH_THUMB).getTextValue();

        } else if (this.orgMsg != null) {
            if (orgMsg.attachment != null && orgMsg.attachment.has(ATTACH_THUMB)) {
                return orgMsg.attachment.get(ATTACH_THUMB).getTextValue();

            } else if (orgMsg.orgMsg != null) {
                if (orgMsg.orgMsg.attachment != null && orgMsg.orgMsg.attachment.has(ATTACH_THUMB)) {
                    return orgMsg.orgMsg.attachment.get(ATTACH_THUMB).getTextValue();
                }
            }
        }
        return null;
    }

    /**
     * Same three-level search as getAttachThumbUrl, but under the middle-size picture key.
     */
    public String getAttachMiddleUrl() {
        if (this.attachment != null && this.attachment.has(ATTACH_MIDDLE)) {
            return this.attachment.get(ATTACH_MIDDLE).getTextValue();

        } else if (this.orgMsg != null) {
            if (orgMsg.attachment != null && orgMsg.attachment.has(ATTACH_MIDDLE)) {
                return orgMsg.attachment.get(ATTACH_MIDDLE).getTextValue();

            } else if (orgMsg.orgMsg != null) {
                if (orgMsg.orgMsg.attachment != null && orgMsg.orgMsg.attachment.has(ATTACH_MIDDLE)) {
                    return orgMsg.orgMsg.attachment.get(ATTACH_MIDDLE).getTextValue();
                }
            }
        }
        return null;
    }

    /**
     * Same three-level search, under the original-size picture key.
     */
    public String getAttachOriginUrl() {
        if (this.attachment != null && this.attachment.has(ATTACH_ORIGIN)) {
            return this.attachment.get(ATTACH_ORIGIN).getTextValue();

        } else if (this.orgMsg != null) {
            if (orgMsg.attachment != null && orgMsg.attachment.has(ATTACH_ORIGIN)) {
                return orgMsg.attachment.get(ATTACH_ORIGIN).getTextValue();

            } else if (orgMsg.orgMsg != null) {
                if (orgMsg.orgMsg.attachment != null && orgMsg.orgMsg.attachment.has(ATTACH_ORIGIN)) {
                    return orgMsg.orgMsg.attachment.get(ATTACH_ORIGIN).getTextValue();
                }
            }
        }
        return null;
    }

    /**
     * "123" gives 123, while null or "abc" give 0, so a result of 0 does not show whether innerId
     * was set.
     */
    public long getInnerId() {
        long id = 0;
        if (innerId != null) {
            try {
                id = Long.parseLong(innerId);
            } catch (NumberFormatException nfe) {
            }
        }
        return id;
    }
}
