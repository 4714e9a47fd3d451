/*
 * Constant resource id tables shared by the UI: tab views, tab icons, Settings titles, and view id
 * groups for message rows.
 */
package com.rennozo;

public class ResourceIds {
	/**
	 * Nine tab view ids; iconIds also has nine entries, so an index valid here is valid there.
	 */
	public static final int[] tabIds = { 
		R.id.tab_messages,
		R.id.tab_atmes,
		R.id.tab_comments,
		R.id.tab_comments_special,
		R.id.tab_comments_special_away,
		R.id.tab_comments_special_watch,
		R.id.tab_private_messages,
		R.id.tab_favorites,
		R.id.tab_photos, };

	/**
	 * The nine Settings rows' titles, in the order of SettingsItemClickListener's positions.
	 */
	public static final int[] settingsTitleIds = {
		R.string.settings_search,
		R.string.settings_taskqueue,
		R.string.settings_feedback,
		R.string.settings_system,
		R.string.settings_help,
		R.string.settings_about,
		R.string.settings_recommend,
		R.string.settings_version,
		R.string.settings_logout, };

	/**
	 * Nine tab icon drawables, the same length as tabIds.
	 */
	public static final int[] iconIds = { 
		R.drawable.tab_icon_dm,
		R.drawable.tab_icon_mention,
		R.drawable.tab_icon_comment,
		R.drawable.tab_icon_comment_special,
		R.drawable.tab_icon_comment_special_away,
		R.drawable.tab_icon_comment_special_watch,
		R.drawable.tab_icon_private_dm,
		R.drawable.tab_icon_favorite,
		R.drawable.tab_icon_photo, };

	/**
	 * Two view ids for a message row's user icon and user info.
	 */
	public static final int[] pairIds = { R.id.message_user_icon, R.id.message_user_info };

	/**
	 * Three view ids for a message row's text, thumbnail and info line.
	 */
	public static final int[] tripleIds = { R.id.message_text, R.id.message_thumbnail, R.id.message_info };
}
