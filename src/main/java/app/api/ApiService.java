/*
 * Declares the client's remote operations: authentication, device registration, store and book
 * browsing, reading progress and highlights, reviews and ratings, following, and payments. Most
 * methods take the device identifier first; signUp, refreshSession, loginWithSocialAccount,
 * confirmPaymentReturn and getActivitiesErrorCode do not. No method declares checked exceptions,
 * so implementations can report failure only through return values or unchecked exceptions.
 */
package app.api;

import com.syrevan.epubtest.model.AuthResponseObject;
import com.syrevan.epubtest.model.CloudSetting;
import com.syrevan.epubtest.model.CommonJsonResponse;
import com.syrevan.epubtest.model.TransactionResult;
import com.syrevan.epubtest.model.UserProfile;
import com.syrevan.epubtest.model.UserRating;
import com.syrevan.epubtest.model.VBBookDetails;
import com.syrevan.epubtest.model.VBBookReadingInfo;
import com.syrevan.epubtest.model.VBGetBooksListResponse;
import com.syrevan.epubtest.model.VBHighlight;

import java.util.ArrayList;

public abstract interface ApiService {
    public abstract int read(String deviceId, int ebookId);

    public abstract VBBookDetails getBookDetails(String deviceId, int ebookId);

    /**
     * Returns a raw ArrayList, as do the other list methods; no element type is declared, so
     * callers must cast each element.
     */
    public abstract ArrayList getStoreCategories(String deviceId, int categoryId);

    public abstract VBBookDetails getEbookDetails(String deviceId, int ebookId);

    public abstract CommonJsonResponse likeReview(String deviceId, int commentId, boolean isLike);

    public abstract CloudSetting updateCloudSetting(String deviceId, CloudSetting setting);

    public abstract ArrayList getRecommendedBooks(String deviceId, int bookId);

    public abstract AuthResponseObject socialLogin(String deviceId, String identifyId);

    public abstract TransactionResult purchasePackageWithCode(String deviceId, String transactionRef, String otp);

    public abstract UserRating submitRating(String deviceId, int ebookId, float rating, String comment);

    public abstract ArrayList getBankCards(String deviceId);

    public abstract TransactionResult verifyInAppPurchase(String deviceId, String packageName, String productId, String verificationCode);

    public abstract AuthResponseObject signUp(String email, String password, String fullName, String birthday);

    /**
     * Paged lists take a page size and a page number. getBooksList and getBooksByShelf call the
     * size limit and also take sort field and direction strings.
     */
    public abstract ArrayList getUserFavoriteBooks(String deviceId, int userId, int perPage, int pageNumber);

    public abstract VBGetBooksListResponse getBooksList(String deviceId, String categoryIds, int limit, int page, String orderBy, String order);

    public abstract ArrayList getActivities(String deviceId, int perPage, int page, boolean notifications);

    /**
     * Returns a bare int rather than a response object, as do read and logout.
     */
    public abstract int registerDevice(String deviceId, String deviceName, String deviceModel, String deviceOs, String deviceOsVersion);

    public abstract int logout(String deviceId);

    /**
     * category is a boxed Integer, so unlike the int identifiers elsewhere it can be passed as
     * null.
     */
    public abstract ArrayList searchBooks(String deviceId, Integer category, String query, int perPage, int page);

    public abstract AuthResponseObject refreshSession(String username, String password);

    /**
     * progress is a boxed Double and can be null; the highlight travels as a model object rather
     * than as separate fields.
     */
    public abstract VBBookReadingInfo saveReadingInfo(String deviceId, int ebookId, String lastSync, String action, String type, VBHighlight highlight, Double progress);

    public abstract ArrayList getSuggestedFriends(String deviceId);

    public abstract ArrayList getHotCategories(String deviceId);

    public abstract CommonJsonResponse updateProfile(String deviceId, String name, String birthday, String gender, String secondEmail, String phone);

    public abstract VBBookReadingInfo getReadingInfo(String deviceId, int ebookId, String lastSync);

    public abstract ArrayList getStoreBanners(String deviceId);

    public abstract ArrayList getBookReaders(String deviceId, int ebookId, int perPage, int page);

    public abstract ArrayList getSubscriptionPackages(String deviceId);

    public abstract CommonJsonResponse updateProfilePhoto(String deviceId, String image);

    public abstract ArrayList findFriends(String deviceId);

    public abstract CommonJsonResponse shareHighlight(String deviceId, int ebookId, int chapterIndex, int startIndex, int startOffset, int endIndex, int endOffset, String text);

    /**
     * Overloaded: this form takes a userId, while the later form takes only the device identifier.
     */
    public abstract UserProfile getUserProfile(String deviceId, int userId);

    public abstract TransactionResult redeemCode(String deviceId, String giftCode);

    /**
     * The card number, date, CVV and year all arrive as String, so the type system checks none of
     * their formats.
     */
    public abstract TransactionResult purchaseSubscription(String deviceId, int packageId, String bankId, String cardCode, String cardNo, String cardDate, String cardCvv, String expYear, String cardType, String type, String captcha);

    public abstract ArrayList getBankTypes(String deviceId);

    public abstract CloudSetting getCloudSetting(String deviceId);

    /**
     * Unlike signUp, which takes the birthday as a String, this takes birthDate as a long.
     */
    public abstract AuthResponseObject loginWithSocialAccount(String email, String profileLink, String fullName, String gender, String socialType, long birthDate);

    public abstract VBGetBooksListResponse getBooksByShelf(String deviceId, int userId, int limit, int page, String orderBy, String order);

    public abstract ArrayList getReviews(String deviceId, int ebookId, int perPage, int page);

    public abstract ArrayList getStoreHomeContent(String deviceId, int perPage, int page);

    public abstract CommonJsonResponse addToLibrary(String deviceId, int ebookId);

    public abstract UserRating getRating(String deviceId, int ebookId);

    /**
     * Like follow() below, this uses a boolean flag to choose between two variants rather than
     * having separate methods.
     */
    public abstract ArrayList getFollows(String deviceId, boolean following, int userId);

    public abstract CommonJsonResponse follow(String deviceId, int followId, boolean unfollow, String followName);

    public abstract UserProfile getUserProfile(String deviceId);

    public abstract CommonJsonResponse getTimestamp(String deviceId, String appVersion);

    public abstract AuthResponseObject linkSocialProfile(String deviceId, String identifyType, String identifyId);

    public abstract CommonJsonResponse sendPublicKey(String deviceId, String publicKey);

    public abstract ArrayList getPaymentMethods(String deviceId);

    /**
     * Takes only a query string and no device identifier.
     */
    public abstract TransactionResult confirmPaymentReturn(String queryString);

    /**
     * Has no parameters, so its value can only come from state the implementation keeps, not from
     * a request argument.
     */
    public abstract int getActivitiesErrorCode();

    public abstract AuthResponseObject signIn(String deviceId, String email, String password);

    public abstract ArrayList getActivitiesV2(String deviceId, int perPage, int page);
}
