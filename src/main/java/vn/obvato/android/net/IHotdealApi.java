/*
 * Declares the client-side contract for the backend calls: sign-in and registration, purchases,
 * store browsing, social features, reading sync and device registration. Most methods take an
 * auth_token string first, while signIn, socialLogin, login and register take credentials instead
 * and return an AuthResponseObject. Results come back as model objects, ArrayLists of them, or
 * plain int values. No method declares a checked exception, so a caller learns the outcome from
 * what is returned.
 */
package vn.obvato.android.net;

import com.syrevan.epubtest.model.AuthResponseObject;
import com.syrevan.epubtest.model.BankCard;
import com.syrevan.epubtest.model.BankType;
import com.syrevan.epubtest.model.CloudSetting;
import com.syrevan.epubtest.model.CommonJsonResponse;
import com.syrevan.epubtest.model.PaymentMethodType;
import com.syrevan.epubtest.model.StoreBanner;
import com.syrevan.epubtest.model.StoreHomeBlockContent;
import com.syrevan.epubtest.model.SubscriptionPackage;
import com.syrevan.epubtest.model.TransactionResult;
import com.syrevan.epubtest.model.UserActivityData;
import com.syrevan.epubtest.model.UserProfile;
import com.syrevan.epubtest.model.UserRating;
import com.syrevan.epubtest.model.UserReview;
import com.syrevan.epubtest.model.VBBookCategory;
import com.syrevan.epubtest.model.VBBookDetails;
import com.syrevan.epubtest.model.VBBookInfo;
import com.syrevan.epubtest.model.VBBookReadingInfo;
import com.syrevan.epubtest.model.VBGetBooksListResponse;
import com.syrevan.epubtest.model.VBHighlight;

import java.util.ArrayList;

public interface IHotdealApi {

    /**
     * Shares the AuthResponseObject return type with signOut, socialLogin, login, loginFacebook
     * and register, so all of these can be handled by one response path.
     */
    public AuthResponseObject signIn(String username, String password) ;
    public AuthResponseObject signOut(String auth_token);
    /**
     * uLongDate is the only long parameter in the interface and is passed after the token, uid and
     * name strings.
     */
    public AuthResponseObject socialLogin(String mobile_token,
            String platform_provider, String token, String uid, String name,
            long uLongDate);
    /**
     * The purchase data, its signature and the developer payload are all passed as strings, and
     * the result is a TransactionResult, like the other purchase calls.
     */
    public TransactionResult purchaseInApp(String auth_token, String purchase_data,
    		String signature, String developerPayload);
    public TransactionResult purchaseByOnePay(String auth_token, String sub_id,
    		String bank_type);
    public AuthResponseObject login(String email, String userID, String fbAccessToken) ;
    public AuthResponseObject loginFacebook(String auth_token, String device_token);
    
    /**
     * All card and address fields are strings, including exp_month and exp_year; only package_id
     * is numeric.
     */
    public TransactionResult purchaseSubscription(String auth_token, int package_id,
    		String payment_method, String bank_code, String card_number,
    		String card_holder, String exp_month,
    		String exp_year, String address,
    		String captcha, String captcha_hash);
    /**
     * Takes nothing but the token, so anything it confirms must be identified by the session, not
     * by an argument.
     */
    public TransactionResult purchaseConfirm(String auth_token);
    public TransactionResult redeemCode(String auth_token, String redeemCode);
    public AuthResponseObject register(String email, String password, String name, String fbAccessToken);
    /**
     * query is a boxed Integer here, so it can be null, while getStoreEbooksList takes its query
     * as a String.
     */
    public ArrayList<VBBookInfo> searchStoreEbooks(String auth_token, Integer query,
    		String type, int page_number, int records_per_page);
    public ArrayList<PaymentMethodType> getPaymentMethods(String auth_token);
    public ArrayList<BankType> getBanks(String auth_token);
    public ArrayList<StoreBanner> getStoreBanners(String auth_token);
    public ArrayList<StoreHomeBlockContent> getStoreHomeContent(String auth_token,
    		int rows_per_block, int books_per_row);
    public ArrayList<VBBookCategory> getStoreCategories(String auth_token, 
    		int parent_id);
    public ArrayList<SubscriptionPackage> getSubPackages(String auth_token);
    /**
     * cat_id is a String here but an int in getEbooksList, so callers convert differently for the
     * store list and the library list.
     */
    public VBGetBooksListResponse getStoreEbooksList(String auth_token, String cat_id, int page, 
    		int record_per_page, String type, String query);
    public ArrayList<VBBookCategory> getHotCategories(String auth_token);
	public VBGetBooksListResponse getEbooksList(String auth_token, int cat_id,
			int page_number, int records_per_page, String type, String query);
	public VBBookDetails getStoreEbookDetails(String auth_token, int book_id);
	public VBBookDetails getEbookDetails(String auth_token, int book_id);
	/**
	 * Returns a bare int rather than a model object, as logout, updateGcmRegId, registerDevice and
	 * read do.
	 */
	public int like(String auth_token, int book_id);
	/**
	 * Takes a CloudSetting and returns a CloudSetting, the same type that getCloudSetting returns.
	 */
	public CloudSetting updateCloudSetting(String auth_token, CloudSetting updateCloudSetting);
	public CloudSetting getCloudSetting(String auth_token);
	public UserProfile getProfileDetailsLoader(String auth_token, int userId);
	public ArrayList<VBBookInfo> getFavoriteBooks(String auth_token, int page_number,
			int records_per_page, int userId);
	/**
	 * Takes no arguments and returns an int, so any error code it reports is held by the
	 * implementing object rather than passed in.
	 */
	public int getActivitiesErrorCode();
	/**
	 * activitiesOf is a boolean switch; getActivitiesV2 below has the same paging arguments
	 * without it.
	 */
	public ArrayList<UserActivityData> getActivities(String auth_token, int page_number,
			int records_per_page, boolean activitiesOf);
	public ArrayList<UserActivityData> getActivitiesV2(String auth_token, int page_number,
			int records_per_page);
	/**
	 * type is a boolean, so only two kinds of list can be selected for the given userId.
	 */
	public ArrayList<UserProfile> getFollowingsFollowers(String auth_token, boolean type, int userId);
	/**
	 * is_follow chooses between the two directions of the same call, and bundle is an extra string
	 * sent along.
	 */
	public CommonJsonResponse followUser(String auth_token, int userId,
			boolean is_follow, String bundle);
	/**
	 * Exists alongside signOut, which returns an AuthResponseObject, while this returns an int.
	 */
	public int logout(String auth_token);
	public int updateGcmRegId(String auth_token, String gcm_reg_id);
	public int registerDevice(String auth_token, String deviceId, String deviceModel, String osVersion, String appVersion);
	public UserProfile getStatus(String auth_token);
	public CommonJsonResponse getAppInfo(String auth_token, String appId);
	public UserRating getRating(String auth_token, int bookId);
	public VBBookReadingInfo getReadingInfo(String auth_token, int book_id, String type);
	public CommonJsonResponse shareBookContent(String auth_token,
			int book_id, int page_number, int start_pos, int end_pos,
			int share_type, int average_range, String message);
	public CommonJsonResponse updateUserProfile(String auth_token, String name,
			String phone, String birthday, String gender,
			String address);
	public CommonJsonResponse updateUserPhoto(String auth_token, String photo);
	/**
	 * progress is a boxed Double and highlight a VBHighlight object, so either can be null; the
	 * result has the same type as getReadingInfo.
	 */
	public VBBookReadingInfo updateReadingInfo(String auth_token,
			int book_id, String updated_at, String device_id, String bookmark,
			VBHighlight highlight, Double progress);
	/**
	 * rating is a float and review free text; the result has the same UserRating type as
	 * getRating.
	 */
	public UserRating updateRating(String auth_token,
			int book_id, float rating, String review);
	public ArrayList<UserReview> getReviews(String auth_token,
			int book_id, int page_number, int records_per_page);
	public int read(String auth_token, int book_id);
	public CommonJsonResponse likeReview(String auth_token, int bookId,
			boolean like);
	/**
	 * The only call whose token parameter is named access_token, and it takes a limit instead of
	 * page_number and records_per_page.
	 */
	public ArrayList<VBBookInfo> getRecommendedBooks(String access_token, int limit);
	public ArrayList<UserProfile> getUserList(String auth_token, int user_id,
			int page_id, int records_per_page);
	public UserProfile getSubscriptionExpDate(String auth_token);
	public ArrayList<UserProfile> getSuggestFriends(String auth_token);
	public ArrayList<UserProfile> getFacebookFriends(String auth_token);
	public ArrayList<BankCard> getCards(String auth_token);
	/**
	 * Sends the key as a plain string and returns the shared CommonJsonResponse type.
	 */
	public CommonJsonResponse sendPublicKey(String auth_token, String publicKey);
	public CommonJsonResponse addToLibrary(String auth_token, int bookId);
}
