package com.cydedex.data;

import android.text.TextUtils;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.data.base.JsonBean;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the promotional and popup state from the server as static singletons that every caller
 * shares. Each parse overwrites the state in place, and saveToPreferences() copies it into
 * preferences.
 */
public class PopInfo {
	private static MainPopup mainPopup = new MainPopup(); // 主页弹出页面
	private static PromotionPage promotionPage = new PromotionPage(); // 促销页面
	private static MainBotad mainBotad = new MainBotad(); // 底部广告

	private static List<Banner> banners = new ArrayList<PopInfo.Banner>();

	public static MsgList msgList = new MsgList(); // 消息数量

	/**
	 * Returns false and stores nothing further if any step throws. The three required ints are all
	 * read before any write, so if one of them is missing or not an int, none of them are saved.
	 */
	static public boolean parsePopInfo(JSONObject data) {
		try {
			int alarmSavedTime = data.getInt("alarm_saved_time");
			int cloudFreeTime = data.getInt("cloud_free_time");
			int cvrServiceStatus = data.getInt("cvr_service_status");
			AppSettings.putInt("key_alarm_saved_time", alarmSavedTime);
			AppSettings.putInt("key_cloud_free_time", cloudFreeTime);
			AppSettings.putInt("key_cvr_service_status", cvrServiceStatus);

			// Optional flags are stored only when the key is present. Otherwise the last saved
			// value stays.
			if (data.has("playback_flag")) {
				int playbackFlag = data.getInt("playback_flag");
				Logger.info("playback_flag = " + playbackFlag);
				AppSettings.putInt("key_use_private_cloud_play", playbackFlag);
			}
			if (data.has("op_report_flag")) {
				int opReportFlag = data.getInt("op_report_flag");
				Logger.info("op_report_flag = " + opReportFlag);
				AppSettings.putInt("key_op_report_flag", opReportFlag);
			}

			// 判空
			if (data.has("popup_list")) {
				// A missing popup_list skips every popup update, and saveToPreferences() then
				// writes whatever the singletons already hold. A popup_list that is not an object
				// throws, so the method returns false without saving.
				JSONObject popupList = data.getJSONObject("popup_list");
				if (popupList != null && popupList.has("main_popup")) {
					JSONObject itemObject = popupList.getJSONObject("main_popup");
					getMainPopup().fromJsonObj(itemObject);
				}
				if (popupList != null && popupList.has("promotion_page")) {
					JSONObject itemObject = popupList.getJSONObject("promotion_page");
					getPromotionPage().fromJsonObj(itemObject);
				}
				if (popupList != null && popupList.has("main_botad")) {
					JSONObject itemObject = popupList.getJSONObject("main_botad");
					getMainBotad().fromJsonObj(itemObject);
				}
				if (popupList != null && popupList.has("main_top_banner")) {
					JSONArray jsonArray = popupList.getJSONArray("main_top_banner");
					// Each entry becomes a new Banner, so fields missing from that entry keep
					// their defaults. It is appended to the shared list returned by getBanners().
					for (int i = 0; i < jsonArray.length(); i++) {
						Banner banner = new Banner();
						banner.fromJsonObj(jsonArray.getJSONObject(i));
						getBanners().add(banner);
					}
				}
				if (data.has("message_list")) {
					JSONObject itemObject = data.getJSONObject("message_list");
					if (itemObject != null) {
						getMsgList().fromJsonObj(itemObject);
					}
				}

			}
			// This runs only when parsing reached here without an exception. A malformed field
			// caught inside fromJsonObj does not stop it.
			saveToPreferences();

			return true;
		} catch (Exception e) {

		}
		return false;
	}

	public static MainPopup getMainPopup() {
		return mainPopup;
	}

	/**
	 * The popup and the promotion page are written only when the server version is newer than the
	 * stored one. The message count and bottom ad are written on every call.
	 */
	public static void saveToPreferences() {
		/* 主页弹出广告位 */
		int homeMainPopupVersion = mainPopup.version;
		String homeMainPopupUrl = mainPopup.url;
		int homeMainPopupTime = mainPopup.time;
		// 是否启用广告
		if (homeMainPopupVersion > PreferenceHelper2.getInt("key_show_home_main_popup_version", 0)) {
			// The show flag is only ever set to true here, never reset. For example, with 3
			// stored, version 4 sets it and stores 4, and a later 4 or 3 changes nothing. The
			// default version 0 never passes the check.
			PreferenceHelper2.putBoolean("key_show_home_main_popup", true);
			PreferenceHelper2.putInt("key_show_home_main_popup_version", homeMainPopupVersion);
			PreferenceHelper2.putString("key_show_home_main_popup_url", homeMainPopupUrl);
			PreferenceHelper2.putInt("key_show_home_main_popup_time", homeMainPopupTime);
		}

		/* 促销页面 */
		int promotionPageVersion = promotionPage.version;
		String promotionPageUrl = promotionPage.url;
		String promotionPageLinkUrl = promotionPage.link;
		int promotionPageTime = promotionPage.time;

		// 是否启用广告
		if (promotionPageVersion > PreferenceHelper2.getInt("key_promotion_page_version", 0)) {
			// The version is recorded even when the url is empty, so that version is not
			// reconsidered later. Only a non-empty url turns the page on.
			if (!TextUtils.isEmpty(promotionPageUrl)) {
				PreferenceHelper2.putBoolean("key_promotion_page", true);
			}
			PreferenceHelper2.putInt("key_promotion_page_version", promotionPageVersion);
			PreferenceHelper2.putString("key_promotion_page_url", promotionPageUrl);
			PreferenceHelper2.putString("key_promotion_page_link_url", promotionPageLinkUrl);
			PreferenceHelper2.putInt("key_promotion_page_time", promotionPageTime);
			// 加载图片
			ImageLoader.loadImage(UrlUtil.buildImageUrl(promotionPageUrl), null);
		}

		/* 消息数量 */
		int messages = msgList.messages;
		// The unread count is overwritten on every call, so it resets to 0 while msgList was never
		// parsed.
		PreferenceHelper2.putInt("key_unread_msg_number", messages);

		// 广告栏
		int mainAdVersion = mainBotad.version;
		String mainAdUrl = mainBotad.url;
		String mainAdLinkUrl = mainBotad.link;
		int mainAdTime = mainBotad.time;

		// -1 marks a version that was never saved, and the first save counts as the same. A
		// differing version clears the flag. An equal version leaves the flag as it was.
		if (PreferenceHelper2.getInt("key_main_ad_version", -1) == -1) {
			PreferenceHelper2.putBoolean("key_main_ad_same", true); // 从未保存过广告栏版本时视为相同
		} else if (PreferenceHelper2.getInt("key_main_ad_version", -1) != mainAdVersion) {
			PreferenceHelper2.putBoolean("key_main_ad_same", false);
		}

		// These are stored after the comparison above, because that comparison needs the
		// previously saved version.
		PreferenceHelper2.putInt("key_main_ad_version", mainAdVersion);
		PreferenceHelper2.putString("key_main_ad_url", mainAdUrl);
		PreferenceHelper2.putString("key_main_ad_link", mainAdLinkUrl);
		PreferenceHelper2.putInt("key_main_ad_time", mainAdTime);
	}

	public static MsgList getMsgList() {
		return msgList;
	}

	public static PromotionPage getPromotionPage() {
		return promotionPage;
	}

	public static List<Banner> getBanners() {
		return banners;
	}

	public static MainBotad getMainBotad() {
		return mainBotad;
	}

	public static class MainBotad extends JsonBean {
		private static final long serialVersionUID = 1L;
		public String url;
		public String link;
		public int time;
		public int version = 0;
		public String content = "";

		/**
		 * Only keys that are present overwrite fields, so the shared instance keeps earlier values
		 * for absent keys. A wrongly typed value returns false, but fields already read stay
		 * updated.
		 */
		@Override
		public boolean fromJsonObj(JSONObject jsonObject) {
			try {
				if (jsonObject.has("url")) {
					url = jsonObject.getString("url");
				}
				if (jsonObject.has("link")) {
					link = jsonObject.getString("link");
				}
				if (jsonObject.has("time")) {
					time = jsonObject.getInt("time");
				}
				if (jsonObject.has("version")) {
					version = jsonObject.getInt("version");
				}
				if (jsonObject.has("content")) {
					content = jsonObject.getString("content");
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Adds these fields to whatever the base object already contains.
		 */
		@Override
		public JSONObject toJsonObj() {
			JSONObject jsonObject = super.toJsonObj();
			try {
				jsonObject.put("url", url);
				jsonObject.put("link", link);
				jsonObject.put("time", time);
				jsonObject.put("version", version);
				jsonObject.put("content", content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}
	}

	public static class Banner extends JsonBean {
		private static final long serialVersionUID = 1L;
		public String id = "aaaa";
		public String url;
		public String link;
		public int redirect;
		public int version = 0;
		public String title;

		/**
		 * A missing id leaves the default "aaaa" in place.
		 */
		@Override
		public boolean fromJsonObj(JSONObject jsonObject) {
			try {
				if (jsonObject.has("id")) {
					id = jsonObject.getString("id");
				}
				if (jsonObject.has("url")) {
					url = jsonObject.getString("url");
				}
				if (jsonObject.has("link")) {
					link = jsonObject.getString("link");
				}
				if (jsonObject.has("redirect")) {
					redirect = jsonObject.getInt("redirect");
				}
				if (jsonObject.has("version")) {
					version = jsonObject.getInt("version");
				}
				if (jsonObject.has("title")) {
					title = jsonObject.getString("title");
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public JSONObject toJsonObj() {
			JSONObject jsonObject = super.toJsonObj();
			try {
				jsonObject.put("id", id);
				jsonObject.put("url", url);
				jsonObject.put("link", link);
				jsonObject.put("redirect", redirect);
				jsonObject.put("version", version);
				jsonObject.put("title", title);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}
	}

	/**
	 * There is no toJsonObj override here, so only the base fields are serialized.
	 */
	public static class MsgList extends JsonBean {
		private static final long serialVersionUID = 1L;
		public int messages;

		@Override
		public boolean fromJsonObj(JSONObject jsonObject) {
			try {
				if (jsonObject.has("messages")) {
					messages = jsonObject.getInt("messages");
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	public static class PromotionPage extends JsonBean {
		private static final long serialVersionUID = 1L;
		public String url;
		public String link;
		public int time;
		public int version = 0;

		@Override
		public boolean fromJsonObj(JSONObject jsonObject) {
			try {
				if (jsonObject.has("url")) {
					url = jsonObject.getString("url");
				}
				if (jsonObject.has("link")) {
					link = jsonObject.getString("link");
				}
				if (jsonObject.has("time")) {
					time = jsonObject.getInt("time");
				}
				if (jsonObject.has("version")) {
					version = jsonObject.getInt("version");
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public JSONObject toJsonObj() {
			JSONObject jsonObject = super.toJsonObj();
			try {
				jsonObject.put("url", url);
				jsonObject.put("link", link);
				jsonObject.put("time", time);
				jsonObject.put("version", version);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}
	}

	public static class MainPopup extends JsonBean {
		private static final long serialVersionUID = 1L;
		public String url;
		public String link;
		public int time;
		public int version = 0;

		@Override
		public boolean fromJsonObj(JSONObject jsonObject) {
			try {
				if (jsonObject.has("url")) {
					url = jsonObject.getString("url");
				}
				if (jsonObject.has("link")) {
					link = jsonObject.getString("link");
				}
				if (jsonObject.has("time")) {
					time = jsonObject.getInt("time");
				}
				if (jsonObject.has("version")) {
					version = jsonObject.getInt("version");
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public JSONObject toJsonObj() {
			JSONObject jsonObject = super.toJsonObj();
			try {
				jsonObject.put("url", url);
				jsonObject.put("link", link);
				jsonObject.put("time", time);
				jsonObject.put("version", version);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}
	}

}
