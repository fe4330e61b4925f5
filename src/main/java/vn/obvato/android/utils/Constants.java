/*
 * Collects shared constant values: account and auth-token identifiers, intent extra keys, request,
 * menu and city ids, sort, sync, payment and transaction codes, object types, a default fetch
 * count and slide-menu item types. Nothing here runs. Each value only works if the code that
 * writes it and the code that reads it use the same constant.
 */
package vn.obvato.android.utils;

public class Constants {
    /**
     * Not final, so any code can switch logging on or off at runtime. It starts as false each time
     * the process starts.
     */
    public static boolean ENABLE_LOGGING = false;

    public static final String ACCOUNT_NAME = "Hotdeal";
    /**
     * Account type string. An account created under one type is found only by lookups that pass
     * the same type.
     */
    public static final String ACCOUNT_TYPE = "com.vellaza.android.auth";
    /**
     * The token-type strings are the keys that get passed around. Each matching _LABEL string is
     * human-readable text for the same type.
     */
    public static final String AUTHTOKEN_TYPE_READ_ONLY = "Read only";
    public static final String AUTHTOKEN_TYPE_READ_ONLY_LABEL = "Read only access to an Hotdeal account";
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to an Hotdeal account";
    /**
     * Keys for social sign-in profile fields. The strings must stay identical wherever these
     * values are put and read.
     */
    public static final String AUTH_SOCIAL_FULL_NAME = "auth-social-full-name";
    public static final String AUTH_SOCIAL_GENDER = "auth-social-gender";
    public static final String AUTH_SOCIAL_BIRTHDATE = "auth-social-birthdate";
    public static final String AUTH_SOCIAL_TYPE = "auth-social-type";
    public static final String AUTH_SOCIAL_PROFILE_LINK = "auth-social-profile-link";

    public static final String CAKE = "d3";
    public static final String TEA = "ba";
    public static final String ICE = "ae";
    public static final String CUP = "cf";

    // Request code
    public static final int OPEN_BOOK_VIEWER_REQUEST_ID = 10001;

    // Intent Extra
    public  static final String EXTRA_STRING_USER_IMAGE_URL = "user-image-url";
    /**
     * Intent extra keys. The STRING, INT or BOOL part of each name only records the type a caller
     * is expected to put, because a Bundle does not enforce it. A getter for the wrong type gets
     * its default value back.
     */
    public  static final String EXTRA_STRING_USER_NAME = "user-name";
    public  static final String EXTRA_INT_CATEGORY_ID = "category-id";
    public  static final String EXTRA_INT_CATEGORY_IDS = "category-ids";
    public  static final String EXTRA_STRING_CATEGORY_NAME= "category-name";
    public  static final String EXTRA_BOOL_CATEGORY_HAS_CHILD = "category-has-child";
    public  static final String EXTRA_INT_USER_ID = "user-id";
    public  static final  String EXTRA_STRING_BOOK_NAME = "book-name";
    public  static final  String EXTRA_STRING_BOOK_COVER_URL = "book-cover-url";
    public  static final  String EXTRA_STRING_BOOK_DESCRIPTION = "book-description";
    public  static final  String EXTRA_INT_BOOK_ID = "book-id";
    public  static final  String EXTRA_INT_DOWNLOAD_AND_OPEN_BOOKID = "download-open-bookid";

    public  static final String EXTRA_BOOL_FIND_FRIENDS = "open-find-friends-screen";
    public  static final String EXTRA_BOOL_USE_COUPON = "open-coupon-screen";
    public  static final String EXTRA_BOOL_USE_GIFTCODE = "open-giftcode-screen";

    public static final  String EXTRAS_INT_USER_RATING = "user-rating-point";
    public  static final String EXTRAS_BOOL_QUERY_FAVORITE = "is-query-favorite";
    public  static final String EXTRAS_BOOL_QUERY_FOLLOWINGS = "is-query-followings";
    public  static final String WEBVIEW_TITLE = "webview-title";
    public  static final String WEBVIEW_URL = "webview-url";
    public  static final String EXTRA_STRING_SHARE_GIFTCODE= "share-giftcode-text";

    // Menu Id
    public  static final int MENU_PROFILE_ID =0;
    /**
     * Menu ids are compared by value, so each must stay distinct from the others in this group.
     */
    public  static final int MENU_STORE =1;
    public  static final int MENU_MY_LIBRARY_ID =2;
    public  static final int MENU_LOGOUT_ID =4;

    /**
     * CITY_OTHER is 0. The other ids are fixed numbers that must match the values the rest of the
     * app compares them with.
     */
    public static final int CITY_OTHER = 0;
    public static final int CITY_HN = 440;
    public static final int CITY_HCM = 437;

    //Object Type
    public static final String OBJECT_TYPE_USER = "user";
    public static final String OBJECT_TYPE_CATEGORY = "category";
    public static final String OBJECT_TYPE_EBOOK = "ebook";
    public static final String OBJECT_TYPE_EDIT_PROFILE = "editprofile";
    public static final String OBJECT_TYPE_URL = "link";
    public static final String OBJECT_TYPE_BANNER = "banner";

    //Sort
    public static final String  SORT_BY_NAME = "name";
    /**
     * Sort values are plain field names and direction words. For example, SORT_BY_MOST_READ with
     * SORT_DESC gives the pair "reads", "desc".
     */
    public static final String  SORT_BY_MOST_READ = "reads";
    public static final String  SORT_BY_UPLOAD_DATE = "create_date";
    public static final String  SORT_BY_PUBLISH_DATE = "publish_date";
    public static final String SORT_ASC = "asc";
    public static final String SORT_DESC = "desc";
    public static final String SYNC_DELETE = "delete";
    public static final String SYNC_UPDATE = "update";

    // Const variable for Payment
    public static final String PAYMENT_VISA = "opvisa";
    public static final String PAYMENT_GIFTCODE = "giftcode";
    public static final String PAYMENT_WALLET = "googlewallet";
    public static final String PAYMENT_ONEPAY = "onepay";
    public static final String TRANSACTION_TYPE_BANK = "BANK";
    /**
     * Transaction status codes are single letters, so comparisons must match case exactly.
     */
    public static final String TRANSACTION_STATUS_SUCCESS = "S";
    public static final String TRANSACTION_STATUS_FAIL = "F";

    // Const variable type
    public static final String OBJECT_BOOKMARK = "bookmark";
    public static final String OBJECT_HIGHLIGHT = "highlight";
    public static final String OBJECT_PERCENT = "reading_percent";

    // Const variable
    public static final int FETCH_COUNT_DEFAULT = 12;

    // Type menu item
    public static final int SLIDE_MENU_ITEM_HEADER_TYPE = 0;
    /**
     * Slide-menu item types run from 0 to 2 with no gaps.
     */
    public static final int SLIDE_MENU_ITEM_CATEGORY_TYPE = 1;
    public static final int SLIDE_MENU_ITEM_SETTING_TYPE = 2;
}
