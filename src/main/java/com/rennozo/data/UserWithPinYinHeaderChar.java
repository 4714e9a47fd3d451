/*
 * Holds a user's id and display name together with that name's full pinyin and pinyin initials.
 * The Context-taking constructors compute those values through PinyinUtil, while the four-string
 * constructor takes them as given. Sorting uses the name alone, and toString returns the name.
 */
package com.rennozo.data;

import android.content.Context;

import com.rennozo.channel.weibo.User;
import com.rennozo.util.PinyinUtil;

public class UserWithPinYinHeaderChar extends BaseData implements Comparable<UserWithPinYinHeaderChar> {
    public static final String DOC_TYPE = "upy";

    public String id;
    public String name;
    public String namepy;
    public String pyHeader;
    public int position;

    public UserWithPinYinHeaderChar() {
        this.doc_type = DOC_TYPE;
    }

    /**
     * Only name and the two pinyin fields are filled here; id stays null.
     */
    public UserWithPinYinHeaderChar(Context context, String name) {
        this.doc_type = DOC_TYPE;
        this.name = name;
        this.namepy = PinyinUtil.convertToPinyin(context, name);
        this.pyHeader = PinyinUtil.convertToInitials(context, name);
    }

    public String toString(){
        return this.name;
    }

    /**
     * Stores the given pinyin strings without converting anything, so they must already match the
     * name.
     */
    public UserWithPinYinHeaderChar(String id, String name, String namepy, String pyHeader) {
        this.doc_type = DOC_TYPE;
        this.id = id;
        this.name = name;
        this.namepy = namepy;
        this.pyHeader = pyHeader;
    }

    /**
     * The numeric id is stored as a string, and screen_name serves as both the name and the pinyin
     * source.
     */
    public UserWithPinYinHeaderChar(Context context, User sinaUser) {
        this.doc_type = DOC_TYPE;

        this.id = String.valueOf(sinaUser.id);
        this.name = sinaUser.screen_name;
        this.namepy = PinyinUtil.convertToPinyin(context, sinaUser.screen_name);
        this.pyHeader = PinyinUtil.convertToInitials(context, sinaUser.screen_name);
    }

    /**
     * Orders entries by name: returns 0 for the same name, otherwise the natural string order of
     * the names. this.name must be non-null.
     */
    @Override
    public int compareTo(UserWithPinYinHeaderChar userWithPinYinHeaderChar) {
        if (this.name.equals(userWithPinYinHeaderChar.name)) {
            return 0;
        }
        return this.name.compareTo(userWithPinYinHeaderChar.name);
    }
}
