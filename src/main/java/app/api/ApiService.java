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

/**
 * Backend calls with results already mapped to model types. Lists come back as raw ArrayList, so
 * callers cast each element.
 */
public abstract interface ApiService {
    /**
     * guestLogin, loginWithToken, loginWithSocial and resetPassword take the endpoint URL from the
     * caller. The other calls take no URL.
     */
    public abstract AuthResponseObject guestLogin(String url, String deviceId, String deviceName);

    public abstract AuthResponseObject login(String email, String password);

    /**
     * expiresAt is a long, unlike the String arguments around it.
     */
    public abstract AuthResponseObject loginWithToken(String url, String provider, String userId, String accessToken, String email, long expiresAt);

    public abstract AuthResponseObject loginWithSocial(String url, String provider, String accessToken);

    public abstract AuthResponseObject registerUser(String name, String email, String password, String confirmPassword);

    public abstract AuthResponseObject refreshSession(String token, String refreshToken);

    public abstract CommonJsonResponse verifyEmail(String token, String code);

    public abstract CommonJsonResponse resetPassword(String url, String email);

    public abstract CommonJsonResponse changePassword(String token, String password);

    public abstract CommonJsonResponse sendFeedback(String token, String name, String email, String subject, String message, String deviceInfo);

    public abstract UserProfile getProfile(String token);

    public abstract UserProfile getUserProfile(String token, int userId);

    public abstract CloudSetting getCloudSetting(String token);

    public abstract CloudSetting updateCloudSetting(String token, CloudSetting setting);

    public abstract ArrayList getNotifications(String token);

    public abstract ArrayList getDownloads(String token);

    /**
     * page and pageSize select a window of the result. sort and order are passed as strings.
     */
    public abstract VBGetBooksListResponse getBooksList(String token, String query, int page, int pageSize, String sort, String order);

    public abstract int getServerVersion();

    public abstract ArrayList getPurchasedBooks(String token);

    public abstract ArrayList getFavoriteBooks(String token);

    public abstract ArrayList getReadingHistory(String token);

    public abstract ArrayList getRecentBooks(String token, int page, int pageSize, boolean includeDetails);

    public abstract ArrayList getNewReleases(String token, boolean free, int limit);

    public abstract ArrayList getBooksPage(String token, int categoryId, int page, int pageSize);

    public abstract VBBookDetails getBookDetails(String token, int bookId);

    public abstract VBBookDetails getBookInfo(String token, int bookId);

    public abstract ArrayList getBooksByCategory(String token, int categoryId, int page, int pageSize);

    public abstract VBGetBooksListResponse getBooksByShelf(String token, int shelfId, int page, int pageSize, String sort, String order);

    public abstract ArrayList getAuthors(String token, int page, int pageSize);

    public abstract ArrayList getBookshelves(String token);

    public abstract ArrayList getCategories(String token);

    public abstract VBBookReadingInfo getReadingInfo(String token, int bookId, String deviceId);

    /**
     * progress is a boxed Double, so a caller can pass null.
     */
    public abstract VBBookReadingInfo saveReadingInfo(String token, int bookId, String position, String chapter, String note, VBHighlight highlight, Double progress);

    /**
     * categoryId is a boxed Integer, so a caller can pass null.
     */
    public abstract ArrayList searchBooks(String token, Integer categoryId, String query, int page, int pageSize);

    public abstract ArrayList getBookReviews(String token, int bookId, int page);

    public abstract ArrayList getRelatedBooks(String token, int bookId, int page, int pageSize);

    public abstract UserRating getUserRating(String token, int bookId);

    public abstract UserRating submitRating(String token, int bookId, float rating, String review);

    public abstract ArrayList getSubscriptions(String token);

    public abstract CommonJsonResponse setBookFavorite(String token, int bookId, boolean favorite);

    public abstract CommonJsonResponse setBookStatus(String token, int bookId, boolean status, String note);

    /**
     * Every progress value here is an int, so percent carries no fractional part.
     */
    public abstract CommonJsonResponse updateProgress(String token, int bookId, int chapter, int page, int pageCount, int percent, int readingTime, String position);

    public abstract int getReadingStatus(String token);

    /**
     * bookId is a String here, while other calls take it as an int.
     */
    public abstract int syncReadingPosition(String token, String bookId, String position, String chapter, String timestamp);

    public abstract int getLastPosition(String token, int bookId);

    public abstract ArrayList getHighlights(String token, int bookId);

    public abstract ArrayList getBookmarks(String token, int bookId);

    public abstract CommonJsonResponse deleteBookmark(String token, int bookmarkId);

    public abstract TransactionResult purchaseBook(String token, String productId, String receipt);

    public abstract TransactionResult checkout(String token, String orderId);

    public abstract TransactionResult placeOrder(String token, int bookId, String firstName, String lastName, String email, String phone, String address, String city, String postalCode, String country, String paymentMethod);

    /**
     * This is the only transaction call that takes no token.
     */
    public abstract TransactionResult getOrderStatus(String orderId);

    public abstract TransactionResult redeemCoupon(String token, String code, String productId, String receipt);
}
