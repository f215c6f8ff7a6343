/*
 * Holds constants shared across the app: numeric error codes, image-loading modes, a preference
 * key, REST endpoint URLs, search rules, share-target names, placeholder drawables for lists and a
 * three-way state for whether a sale period has begun. Every endpoint is built by appending a path
 * to API_HOST when the class is first loaded. The host property must therefore be set before any
 * member of Configs is touched.
 */
package com.velnelin.bargains_tw.util;

import com.velnelin.bargains_tw.R;

public class Configs {
    // Error Code
    public static final int NO_ERROR = 0;
    /**
     * Codes are distinct, with NO_ERROR as 0; keep any new code unique so callers can tell
     * failures apart.
     */
    public static final int BACKGROUND_TASK_ERROR = 1;
    public static final int REMOTE_COMMANDS_ERROR = 2;
    public static final int ANNOUNCEMENT_ERROR = 3;
    public static final int CHANGELOG_ERROR = 4;
    public static final int HOMEPAGE_CAROUSEL_AD_ERROR = 5;
    public static final int FILTER_INFO_ERROR = 6;

    /**
     * Selects which loading and failure drawables UImageLoader.initImageLoader uses; that method
     * also falls back to the FULLSCREEN drawables for any other value.
     */
    public enum LOAD_IMAGE {
        HOMEPAGE_CAROUSEL_AD, LISTVIEW, FULLSCREEN
    }

    public static final String ACTIVITY_LEFT_AT_PREF_KEY = "activity_left_at";

    // API
    public static final String API_HOST = System.getProperty("bargains.api_host", "http://api.bargains.example/");

    public static final String ANNOUNCEMENT_URL = API_HOST + "announcements";
    public static final String HOMEPAGE_CAROUSEL_AD_URL = API_HOST + "carousels";

    public static final String BARGAIN_CATEGORIES_URL =
        API_HOST + "bargains/categories";
    public static final String BARGAIN_PLACES_URL = API_HOST
        + "bargains/places";
    public static final String BARGAINS_ITEMS_URL = API_HOST
        + "bargains/items";
    /**
     * Unlike BARGAINS_ITEMS_URL this ends in a slash, so a further path segment can be appended
     * directly; ESHOPPINGS_ITEM_URL follows the same rule.
     */
    public static final String BARGAINS_ITEM_URL = API_HOST + "bargains/items/";

    public static final String ESHOPPING_CATEGORIES_URL =
        API_HOST + "eshoppings/categories";
    public static final String ESHOPPING_SOURCES_URL =
        API_HOST + "eshoppings/sources";
    public static final String ESHOPPINGS_ITEMS_URL = API_HOST
        + "eshoppings/items";
    public static final String ESHOPPINGS_ITEM_URL = API_HOST
        + "eshoppings/items/";

    public static final String CHANGELOGS_URL = API_HOST + "changelogs";
    public static final String MISC_API_URL = API_HOST + "misc";

    public static final String SEARCH_URL = API_HOST + "search";
    public static final String POPULAR_SEARCH = API_HOST + "search/keywords";

    // GCM register & unregister
    public static final String GCM_URL = API_HOST + "gcm/";
    public static final String REGISTER_URL = API_HOST + "gcm/register";
    public static final String UNREGISTER_URL = API_HOST + "gcm/unregister";

    // AdMob
    public static final String ADMOB_UNIT_ID =
        "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    // config for search
    public static final int SEARCH_QUERY_THRESHOLD = 2;
    /**
     * Bopomofo phonetic symbols and tone marks; ParserUtils.ignoreCharactersForSearchQuery removes
     * every occurrence of each one from a query.
     */
    public static final String[] IGNORE_SEARCH_CHARACTER_LIST = new String[] {
        "ㄅ", "ㄆ", "ㄇ", "ㄈ", "ㄉ", "ㄊ", "ㄋ", "ㄌ", "ㄍ", "ㄎ", "ㄏ", "ㄐ", "ㄑ", "ㄒ",
        "ㄓ", "ㄔ", "ㄕ", "ㄖ", "ㄗ", "ㄘ", "ㄙ", "ㄧ", "ㄨ", "ㄩ", "ㄚ", "ㄛ", "ㄜ",
        "ㄝ", "ㄞ", "ㄟ", "ㄠ", "ㄡ", "ㄢ", "ㄣ", "ㄤ", "ㄥ", "ㄦ", "ˊ", "ˇ", "ˋ", "˙"
    };

    // config for share to LINE
    public static String LINE_PACKAGE_NAME = "jp.naver.line.android";
    /**
     * The package name and activity class name together name an explicit share target; unlike the
     * other settings, both fields are mutable statics, not final constants.
     */
    public static String LINE_CLASS_NAME =
        "jp.naver.line.android.activity.selectchat.SelectChatActivity";

    // ListView default image id list
    public static int[] LIST_DEFAULT_IMAGES = new int[] {
        R.drawable.list_default_blue, R.drawable.list_default_pink,
        R.drawable.list_default_yellow,
        R.drawable.list_default_red, R.drawable.list_default_green
    };

    /**
     * Returned by UIUtils.isBargainStart and isEShoppingStart; NOT_START is also what both return
     * when their date handling throws.
     */
    public enum IS_START{
        NOT_START, ALREADY_START, ALREADY_END
    }

}
