/*
 * Keeps the @-mention groups in a lazily loaded static list read from DataHelper storage under the
 * "at" key, and every public method is synchronized on the class so access to that list is
 * serialized. getGroups loads and sorts the stored groups on first use; if none exist, it seeds a
 * "recent" group and an "all" group filled from the cached friend list. Mutators change a group's
 * two parallel lists, memberIds (screen names) and userPy (pinyin user entries), in place, then
 * call saveGroup. saveGroup stamps the modified time, writes the record and notifies observers of
 * the group's content URI. Lookups filter the cached list by id.
 */
package com.rennozo.provider;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.rennozo.R;
import com.rennozo.data.Atgroup;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.storage.CacheStore;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.DataHelper;
import com.rennozo.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.codehaus.jackson.JsonNode;

public class AtGroupManager {
    private static final String LOG_TAG = "RennoZo."
            + AtGroupManager.class.getSimpleName();

    //常用分组的最大成员数
    private static int maxMemberCount = 10;
    //常用分组固定id
    public static final String[] presetGroupIds = { "atgroup_01", "atgroup_02",
            "atgroup_03", "atgroup_04", "atgroup_05", "atgroup_06",
            "atgroup_07", "atgroup_08", "atgroup_09", "atgroup_10" };

    //常用分组固定名称
    public static final String[] presetGroupNames = { "组01", "组02", "组03",
            "组04", "组05", "组06", "组07", "组08", "组09", "组10" };

    //分组的缓存
    private static ArrayList<Atgroup> groupCache = null;

    /**
     * Loads the cache only while it is null, so later calls return the same list object that
     * callers such as addGroup append to directly. A JSON entry that fails to parse is logged and
     * skipped rather than aborting the load.
     */
    static synchronized ArrayList<Atgroup> getGroups(Context context) {
        if (groupCache == null) {
            groupCache = new ArrayList<Atgroup>();
            ArrayList<JsonNode> jsons = DataHelper.getDataList(context, "at");
            if (jsons != null) {
                int count = jsons.size();
                for (int i = 0; i < count; i++) {
                    JsonNode json = jsons.get(i);
                    try {
                        Atgroup group = CommonUtils.fromJsonNode(json, Atgroup.class);
                        if (group != null) {
                            groupCache.add(group);
                        }
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "IOException:", e);
                    }
                }
                // The sort only runs on loaded data; groups added later by addGroup or
                // initDefaultGroups are appended unsorted.
                Collections.sort(groupCache);
            }
        }

        // An empty cache, from no stored data or from every entry failing to parse, triggers
        // seeding, which adds two groups, so this branch runs at most once per cache load.
        if (groupCache.size() == 0) {
            initDefaultGroups(context);
        }

        return groupCache;
    }

    /**
     * Does not touch the cache; callers that create a new group must add it to the list
     * themselves, as addGroup does.
     */
    public static synchronized void saveGroup(Context context, Atgroup group) {
        if (group != null) {
            if (Log.D()) {
                Log.d(LOG_TAG, "saveGroup name=" + group.name + " id="
                        + group._id);
            }
            group.modified = System.currentTimeMillis();
            DataHelper.addData(context, group);

            Uri atgroupUri = Uri.withAppendedPath(
                    AtGroupsContract.CONTENT_URI, group._id);
            // Observers are notified on the per-group URI (content URI plus the group id), not on
            // the collection URI.
            context.getContentResolver().notifyChange(atgroupUri, null);
        }
    }

    /**
     * Returns 0 on success, otherwise a string resource id describing the rejection: an empty name
     * is checked before a duplicate name, and rejected groups are neither saved nor cached.
     */
    public static synchronized int addGroup(Context context, Atgroup group) {
        int result = 0;

        if (TextUtils.isEmpty(group.name)) {
            result = R.string.err_empty_atgroup_name;
        } else if (hasGroupWithName(context, group.name)) {
            result = R.string.err_atgroup_hasname;
        } else {
            group.created = System.currentTimeMillis();
            group.modified = System.currentTimeMillis();
            saveGroup(context, group);
            // By now hasGroupWithName has already loaded the cache, so this appends to the
            // existing list without reloading it.
            getGroups(context).add(group);
        }
        return result;
    }

    /**
     * Name comparison is exact and case-sensitive, and a null name always yields false.
     */
    public static synchronized boolean hasGroupWithName(Context context,
            String groupName) {
        ArrayList<Atgroup> groups = getGroups(context);
        if (groups == null) {
            return false;
        }

        if (groupName != null) {
            int count = groups.size();
            for (int i = 0; i < count; i++) {
                Atgroup group = groups.get(i);
                if (groupName.equals(group.name)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static synchronized Atgroup getGroupById(Context context,
            String groupId) {
        if (groupId != null) {
            ArrayList<Atgroup> groups = getGroups(context);
            int groupCnt = groups.size();
            for (int idx = 0; idx < groupCnt; idx++) {
                Atgroup group = groups.get(idx);
                if (groupId.equals(group._id)) {
                    return group;
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Returns a new list, but its elements are the cached group objects, so edits to them change
     * the cache. The two seeded groups are left out, so only user-created groups remain.
     */
    public static synchronized ArrayList<Atgroup> getAtGroupList(Context context) {
        ArrayList<Atgroup> result = new ArrayList<Atgroup>();
        ArrayList<Atgroup> atgroups = AtGroupManager.getGroups(context);
        for (Atgroup group : atgroups) {
            if (Log.D()) {
                Log.d(LOG_TAG, "getAtGroupList atgroup = " + group);
            }
            if (group._id.equals("atgroup_recent0")
                    || group._id.equals("atgroup_recent6")) {
                continue;
            }

            result.add(group);
        }
        return result;
    }

    /**
     * With an id, the result holds at most that one group. With a null id, it holds groups whose
     * first nine id characters are "atgroup_0" or "atgroup_1", which matches "atgroup_01" through
     * "atgroup_10". A seeded id such as "atgroup_recent0" gives "atgroup_r" and is excluded.
     */
    public static synchronized ArrayList<Atgroup> findGroups(Context context,
            String groupId) {
        ArrayList<Atgroup> result = new ArrayList<Atgroup>();

        if (groupId != null) {
            Atgroup group = AtGroupManager.getGroupById(context, groupId);
            if (group != null) {
                result.add(group);
            }
        } else {
            for (Atgroup group : getGroups(context)) {
                if (Log.D()) {
                    Log.d(LOG_TAG, "getAtGroupList atgroup = " + group);
                }
                String part = group._id.substring(0, 9);
                if (part.equals("atgroup_0") || part.equals("atgroup_1")) {
                    result.add(group);
                }
            }
        }
        return result;
    }

    //初始化常用分组
    private static void initDefaultGroups(Context context) {
        // Only reached from getGroups while it holds the class lock with the cache already
        // created, so groupCache.add is safe to call here.
        if (Log.D()) {
            Log.d(LOG_TAG, "initData");
        }
        // The "recent" group starts with no members; addMemberToFront is what fills such a group,
        // most recent first.
        Atgroup group_recent = new Atgroup();
        group_recent._id = "atgroup_recent0";
        group_recent.name = "最近";
        group_recent.created = System.currentTimeMillis();
        group_recent.modified = System.currentTimeMillis();
        AtGroupManager.saveGroup(context, group_recent);
        groupCache.add(group_recent);

        String presetGroupId = "atgroup_recent6";
        String presetGroupName = "所有";
        Atgroup group_all = new Atgroup();
        group_all._id = presetGroupId;
        group_all.name = presetGroupName;

        // replaceMembers already saves the group with its members; the saveGroup below writes it
        // again after the timestamps are set.
        ArrayList<UserWithPinYinHeaderChar> userpys = CacheStore
                .getInstance(context).getFriendsWithPinYin(null);
        if (userpys != null) {
            replaceMembers(context, group_all, userpys);
        }
        group_all.created = System.currentTimeMillis();
        group_all.modified = System.currentTimeMillis();
        AtGroupManager.saveGroup(context, group_all);
        groupCache.add(group_all);
    }

    /**
     * Walks every cached group, including the two seeded ones, and writes back only the groups
     * that actually contained the name.
     */
    public static synchronized void removeMemberFromAll(Context context,
            String screenName) {
        if (Log.D()) {
            Log.d(LOG_TAG, "removeGroupMember memberId = " + screenName);
        }
        ArrayList<Atgroup> groups = getGroups(context);
        int count = groups.size();
        for (int i = 0; i < count; i++) {
            Atgroup group = groups.get(i);
            if (removeMemberFromGroup(context, group, screenName)) {
                AtGroupManager.saveGroup(context, group);
            }
        }
    }

    //将某人从分组中删除
    private static boolean removeMemberFromGroup(Context context,
            Atgroup atgroup, String screenName) {
        if (Log.D()) {
            Log.d(LOG_TAG, "removeMember memberId = " + screenName + ", group = "
                    + atgroup);
        }
        boolean changed = false;
        // Only the first occurrence is removed; the boolean result tells removeMemberFromAll
        // whether a save is needed.
        int idx = atgroup.memberIds.indexOf(screenName);
        if (idx >= 0) {
            atgroup.memberIds.remove(idx);
            // userPy entries are matched by their name field, which holds the screen name, the
            // same value kept in memberIds.
            removeUserPy(atgroup, screenName);
            changed = true;
        }
        return changed;
    }

    //将某人从分组的拼音列表中删除
    private static void removeUserPy(Atgroup atgroup, String screenName) {
        if (Log.D()) {
            Log.d(LOG_TAG, "removeUserPy memberId = " + screenName + ", group = "
                    + atgroup);
        }
        if (atgroup.userPy == null || atgroup.userPy.size() <= 0) {
            return;
        }
        // Linear scan for the first userPy entry whose name matches; later duplicates, if any,
        // stay in the list.
        int userCount = atgroup.userPy.size();
        int idx = -1;
        for (int i = 0; i < userCount; i++) {
            if (atgroup.userPy.get(i).name.equals(screenName)) {
                idx = i;
                break;
            }
        }
        if (idx >= 0) {
            atgroup.userPy.remove(idx);
        }
    }

    //添加好友到“所有”分组
    public static synchronized void addMemberToAllGroup(Context context,
            UserWithPinYinHeaderChar userpy) {
        if (Log.D()) {
            Log.d(LOG_TAG, "addMemberToAtgroupAll userpy = " + userpy);
        }
        // Relies on the seeded "all" group existing; if it was never created, the friend is
        // silently not added.
        Atgroup group = getGroupById(context, "atgroup_recent6");
        if (group != null) {
            // Duplicates are detected through memberIds only, and userPy is appended alongside so
            // both lists grow together.
            if (!group.memberIds.contains(userpy.name)) {
                group.memberIds.add(userpy.name);
                group.userPy.add(userpy);
                saveGroup(context, group);
            }
        }
    }

    //常用群组添加成员到第一位
    public static synchronized void addMemberToFront(Context context,
            Atgroup group, String screenName) {
        // Keeps the group as a most-recent-first list capped at maxMemberCount entries.
        if (TextUtils.isEmpty(screenName)) {
            return;
        }
        if (group == null) {
            return;
        }

        // Removing an existing entry first moves a repeated name to the front instead of
        // duplicating it; the list size then stays the same.
        if (group.memberIds.contains(screenName)) {
            removeMemberFromGroup(context, group, screenName);
        }

        group.memberIds.add(0, screenName);
        UserWithPinYinHeaderChar userpy = new UserWithPinYinHeaderChar(context,
                screenName);
        // A fresh pinyin entry is built from the context and screen name rather than reused from
        // an existing record.
        group.userPy.add(0, userpy);

        int size = group.userPy.size();
        if (Log.D()) {
            Log.d(LOG_TAG, "addMemberToFirst size = " + size);
        }
        // Trims from the tail, so the oldest entries go first. Example: a group with 10 members
        // gets an 11th at index 0, and the one at index 10 is dropped. userPy and memberIds are
        // trimmed separately because either could exceed the cap independently.
        while (size > maxMemberCount) {
            group.userPy.remove(size - 1);
            size = group.userPy.size();
        }
        size = group.memberIds.size();
        if (Log.D()) {
            Log.d(LOG_TAG, "addMemberToFirst size = " + size);
        }
        while (size > maxMemberCount) {
            group.memberIds.remove(size - 1);
            size = group.memberIds.size();
        }

        saveGroup(context, group);
    }

    //根据userpys替换分组内的所有成员
    public static synchronized void replaceMembers(Context context,
            Atgroup group, ArrayList<UserWithPinYinHeaderChar> userpys) {
        if (Log.D()) {
            Log.d(LOG_TAG, "changeUserPys userpys = " + userpys + ", group = "
                    + group);
        }
        // A null group is ignored and nothing is saved. Otherwise both lists are rebuilt from
        // scratch, skipping entries with empty names.
        if (group != null) {
            group.userPy.clear();
            group.memberIds.clear();
            for (UserWithPinYinHeaderChar userpy : userpys) {
                String name = userpy.name;
                if (!TextUtils.isEmpty(name)) {
                    // userPy and memberIds are deduplicated separately: userPy by the entry's
                    // equals, memberIds by the name string.
                    if (!group.userPy.contains(userpy)) {
                        group.userPy.add(userpy);
                    }
                    if (!group.memberIds.contains(name)) {
                        group.memberIds.add(name);
                    }
                }
            }
            saveGroup(context, group);
        }
    }

    //判断userpys对应的群组是否存在
    public static synchronized boolean hasGroupWithSameMembers(
            Context context, ArrayList<UserWithPinYinHeaderChar> userpys) {
        // Only user groups from getAtGroupList are compared, so a match against the seeded
        // "recent" or "all" group never counts.
        if (Log.D()) {
            Log.d(LOG_TAG, "checkHasSameGroup userpys = " + userpys);
        }
        ArrayList<Atgroup> groups = AtGroupManager.getAtGroupList(context);
        if (groups == null) {
            return false;
        }
        ArrayList<UserWithPinYinHeaderChar> groupuserpys = null;
        UserWithPinYinHeaderChar grouuerpy = null;
        boolean flag = true;
        boolean isFound = false;
        for (Atgroup group : groups) {
            // A group matches when its userPy has the same size and every given entry has a
            // counterpart with compareTo == 0; order is ignored. Example: given [a, b], a group
            // holding [b, a] matches.
            if (group.userPy.size() != userpys.size()) {
                continue;
            }
            groupuserpys = group.userPy;
            flag = true;
            for (UserWithPinYinHeaderChar userpy : userpys) {
                isFound = false;
                for (int i = 0, j = groupuserpys.size(); i < j; i++) {
                    grouuerpy = groupuserpys.get(i);
                    if (grouuerpy.compareTo(userpy) == 0) {
                        isFound = true;
                        break;
                    }
                }

                if (!isFound) {
                    flag = false;
                    break;
                }
            }

            if (flag == true) {
                return true;
            }
        }
        return false;
    }
}
