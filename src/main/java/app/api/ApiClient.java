/*
 * Sends the app's server calls and turns the replies into model objects. Most public methods build
 * a list of RequestParam values holding ready-made JSON literals, usually device_id, a ts from
 * currentTimestamp and a sign computed from both. They pass that list to postRequest, or pass
 * hand-written fragments to postFields when a nested object must be embedded, then parse the reply
 * text with JsonUtils; every request method catches any exception and returns null or -1. Both
 * senders return error text instead of throwing and set the shared errorShown flag, which limits
 * toasts, shown through UiHandler, to one until the flag is cleared. Six list methods save each
 * reply to a file in the app's files directory and read that file back instead when the flag is
 * set after their request, clearing it.
 */
package app.api;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.syrevan.epubtest.SkyApplication;
import com.vellaza.android.R;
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

import app.config.AppConfig;
import app.net.RequestParam;
import vn.obvato.android.utils.CommonUtils;

/**
 * Each instance has its own errorShown flag and uiHandler, so the one-toast limit and the cache
 * fallback work per client object, not across clients.
 */
public class ApiClient extends ContextHolder implements ApiService {

	/**
	 * Static, so it is shared by all callers; getInstance returns it whenever it is non-null.
	 */
	private static ApiService instance;
	/**
	 * Endpoint names such as read or get_store_home are appended by plain string concatenation
	 * with nothing inserted between, so any separator the server needs must already end this
	 * value.
	 */
	private String baseUrl;
	/**
	 * Set to true by postRequest and postFields on any failure or status other than 200 and 204,
	 * and set back to false only by the six caching methods. While it stays true no further toast
	 * appears, and the next caching method reads its saved file instead of using its fresh reply.
	 */
	private boolean errorShown = false;

	/**
	 * Only stores the base URL; the context goes to ContextHolder and is later used for string
	 * resources, the files directory and toasts.
	 */
	public ApiClient(Context context, String baseUrl) {
		super(context);
		this.baseUrl = baseUrl;
	}

	/**
	 * Returns the static instance when one is set; otherwise returns a freshly built ApiClient for
	 * the given context and base URL.
	 */
	public static ApiService getInstance(Context context, String baseUrl) {
		if (instance != null) {
			return instance;
		}

		return new ApiClient(context, baseUrl);
	}

    /**
     * Returns the whole file stored under key in the app's files directory. Returns null when the file does
     * not exist or cannot be opened. The \A delimiter makes next() return the full contents as one
     * token. An empty file makes next() throw NoSuchElementException, which is not caught here.
     */
    private String loadCachedResponse(String key){
        // key is used directly as the file name, for example get_store_cat_5 for category 5 or
        // get_store_home.
        File f = new File(context.getFilesDir(), key);
        if(f.exists()){
            try (Scanner scanner = new Scanner(f)) {
                return scanner.useDelimiter("\\A").next();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

	/**
	 * Whole seconds from the device clock, shifted by SkyApplication.serverTimeOffset. Example:
	 * 90,500 ms becomes 90 after integer division, and an offset of -3 gives 87.
	 */
	private static long currentTimestamp() {
		return System.currentTimeMillis() / 1000 + SkyApplication.serverTimeOffset;
	}

	/**
	 * Produces an escaped, quoted JSON string literal: the text a"b is sent as "a\"b".
	 * String.valueOf turns null into the four letters null, so a null argument is sent as the
	 * quoted string "null", not as JSON null.
	 */
	private static String jsonString(Object value) {
		return JSONObject.quote(String.valueOf(value));
	}

    /**
     * Creates or overwrites the file named key in the files directory with the exact reply text.
     * An open failure is printed and swallowed, so callers never see a failed save and carry on
     * with the reply they already have.
     */
    private void saveCachedResponse(String key, String response){
        try {
            PrintWriter out = new PrintWriter(new File(context.getFilesDir(), key));
            out.print(response);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Posts the ebook id to read and returns the reply's result as an int. Any failure ends in -1,
	 * including a null result from parseResult, which throws when the cast Integer is unboxed to
	 * int.
	 */
	@Override
	public int read(String deviceId, int ebookId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			// Read once so the ts field and the sign argument are the same number; two separate
			// reads of the clock could straddle a second boundary and disagree.
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			// Values are JSON literal text: device_id and sign are wrapped in quotes by hand here,
			// while numbers such as ts and ebook_id go in bare.
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("ebook_id", ebookId + ""));
			final String response = postRequest(baseUrl + "read", params);

			if(AppConfig.debug) Log.d("APIread",response);

			return (Integer) JsonUtils.parseResult(response, Integer.class);
		} catch (final Exception e) {
			return -1;
		}
	}

	/**
	 * Same signed request shape as read, sent to get_store_ebook_details; returns the parsed
	 * VBBookDetails, or null if building, sending or parsing throws.
	 */
	@Override
	public VBBookDetails getBookDetails(String deviceId, int ebookId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("ebook_id", ebookId + ""));
			final String response = postRequest(baseUrl + "get_store_ebook_details", params);

			if(AppConfig.debug) Log.d("APIget-store-ebook-details",response);

			return (VBBookDetails) JsonUtils.parseObject(response, VBBookDetails.class);
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public ArrayList<VBBookCategory> getStoreCategories(String deviceId, int categoryId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("category_id", categoryId + ""));
			String response = postRequest(baseUrl + "get_store_categories", params);

            // This reads the shared flag, not this request's own outcome: a failure here, or a
            // flag left set by an earlier failed call, makes the saved copy replace the reply and
            // clears the flag. With no saved file response becomes null, and in debug builds
            // response.length() then throws so the method returns null.
            if(errorShown){
                response = loadCachedResponse("get_store_cat_"+categoryId);
                errorShown = false;
            } else {
                // A failing request always leaves the flag set, so this branch saves only a 200
                // body or the empty string postRequest returns for 204.
                saveCachedResponse("get_store_cat_"+categoryId,response);
            }

            if(AppConfig.debug){
                // Logcat cuts very long lines, so replies over 4000 characters are logged in
                // 4000-character pieces. Example: 9000 characters gives chunkCount 2 and pieces
                // 0-4000, 4000-8000 and 8000-9000; at exactly 8000 characters the third piece
                // logged is empty.
                if(response.length()>4000) {
                    Log.v("API", "sb.length = " + response.length());
                    int chunkCount = response.length() / 4000;     // integer division
                    for (int i = 0; i <= chunkCount; i++) {
                        int max = 4000 * (i + 1);
                        // The last piece is taken to the end of the string, because substring with
                        // an end index past the length would throw
                        // StringIndexOutOfBoundsException.
                        if (max >= response.length()) {
                            Log.v("API", "chunk " + i + " of " + chunkCount + ":" + response.substring(4000 * i));
                        } else {
                            Log.v("API", "chunk " + i + " of " + chunkCount + ":" + response.substring(4000 * i, max));
                        }
                    }
                } else {
                    Log.d("APIget-store-categories", response);
                }
            }

			// The unchecked cast holds only if parseItems builds an ArrayList whose elements are
			// VBBookCategory, as the class arguments request.
			return (ArrayList<VBBookCategory>) JsonUtils.parseItems(response, ArrayList.class, VBBookCategory.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Same shape as getBookDetails but posts to get_ebook_details; both replies are parsed into
	 * VBBookDetails.
	 */
	@Override
	public VBBookDetails getEbookDetails(String deviceId, int ebookId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("ebook_id", ebookId + ""));
			final String response = postRequest(baseUrl + "get_ebook_details", params);

			if(AppConfig.debug) Log.d("APIget-ebook-details", response);

			return (VBBookDetails) JsonUtils.parseObject(response, VBBookDetails.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * The timestamp is taken before the list is built and reused for both ts and sign. is_like
	 * goes in as the bare literal true or false, and comment_id as a bare number.
	 */
	@Override
	public CommonJsonResponse likeReview(String deviceId, int commentId, boolean isLike) {
		try {
			final long timeStamp = currentTimestamp();

			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			params.add(new RequestParam("ts", "" + timeStamp));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, timeStamp) + "\""));
			params.add(new RequestParam("comment_id", "" + commentId));
			params.add(new RequestParam("is_like", "" + isLike));

			final String response = postRequest(baseUrl + "like_review", params);

			if(AppConfig.debug) Log.d("APIlike-review", response);

			return (CommonJsonResponse) JsonUtils.parseObject(response, CommonJsonResponse.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Sends the whole setting object serialized by Jackson as the nested settings value, which is
	 * why it uses postFields with fragments instead of RequestParam pairs. Only the reply's
	 * settings field is parsed back into a CloudSetting; a Jackson serialization error or any
	 * other exception returns null.
	 */
	@Override
	public CloudSetting updateCloudSetting(String deviceId, CloudSetting setting) {
		try {
			ObjectMapper mapper = new ObjectMapper();

			final long timeStamp = currentTimestamp();
			// Each argument is one name:value fragment; device_id and sign are quoted by hand, ts
			// is bare and settings is Jackson's JSON object text.
			final String response = postFields(baseUrl + "update_settings", "\"device_id\":\"" + deviceId + "\"",
					"\"ts\":" + timeStamp,
					"\"sign\":\"" + CommonUtils.signRequest(deviceId, timeStamp) + "\"",
					"\"settings\":" + mapper.writeValueAsString(setting)
					);

			if(AppConfig.debug) Log.d("APIupdate-settings", response);

			return (CloudSetting) JsonUtils.parseField(response, CloudSetting.class, "settings");
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Posts bookId as ebook_id and parses the reply as a list of VBBookInfo; null on any
	 * exception.
	 */
	@Override
	public ArrayList<VBBookInfo> getRecommendedBooks(String deviceId, int bookId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("ebook_id", "" + bookId));
			String response = postRequest(baseUrl + "get_recommended_ebooks", params);

			if(AppConfig.debug) Log.d("APIget-recommended-books",response);

			return (ArrayList<VBBookInfo>) JsonUtils.parseItems(response, ArrayList.class, VBBookInfo.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Logs in with a social identity whose identify_type is fixed to facebook; identifyId is
	 * escaped through jsonString.
	 */
	@Override
	public AuthResponseObject socialLogin(String deviceId, String identifyId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("identify_id", jsonString(identifyId)));
			params.add(new RequestParam("identify_type", "\"facebook\""));

			String response = postRequest(baseUrl + "login", params);
			if(AppConfig.debug) Log.d("APIlogin", response);

            // postRequest returns the not_connect resource text plus a status code or message
            // instead of throwing, so a reply containing that text is turned into an exception to
            // reach the catch and return null rather than being parsed as data.
            if(response.contains(context.getResources().getString(R.string.not_connect))) throw new SocketTimeoutException();

			return (AuthResponseObject) JsonUtils.parseObject(response, AuthResponseObject.class);
		} catch (final Exception e) {
            Log.d("APIlogin", "EXCEPTION");
			return null;
		}
	}

	/**
	 * Completes a purchase with a transaction reference and a one-time code, both escaped with
	 * jsonString; the reply becomes a TransactionResult, or null on failure.
	 */
	@Override
	public TransactionResult purchasePackageWithCode(String deviceId, String transactionRef, String otp) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("transaction_ref", jsonString(transactionRef)));
			params.add(new RequestParam("otp", jsonString(otp)));
			String response = postRequest(baseUrl + "purchase_subscription_2", params);

			if(AppConfig.debug) Log.d("APIpurchase-subscription-2", response);

			return (TransactionResult) JsonUtils.parseObject(response, TransactionResult.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Rates an ebook with object_type fixed to ebook; rating is the float's Java text, so 4.5f
	 * goes in as 4.5 and 4f as 4.0.
	 */
	@Override
	public UserRating submitRating(String deviceId, int ebookId, float rating, String comment) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			final long timeStamp = currentTimestamp();
			params.add(new RequestParam("ts", "" + timeStamp));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, timeStamp) + "\""));
			params.add(new RequestParam("object_id", "" + ebookId));
			params.add(new RequestParam("object_type", "\"ebook\""));
			params.add(new RequestParam("rating", "" + rating));
			// A null comment leaves the field out instead of sending the quoted string "null" that
			// jsonString would produce.
			if (comment != null) {
				params.add(new RequestParam("comment", jsonString(comment)));
			}

			String response = postRequest(baseUrl + "update_rating", params);
			if(AppConfig.debug) Log.d("APIupdate-rating", response);

			return (UserRating) JsonUtils.parseObject(response, UserRating.class);
		} catch (final Exception e1) {
			return null;
		}
	}

	/**
	 * Signed request with no extra fields; the reply parses into a list of BankCard, or null on
	 * failure.
	 */
	@Override
	public ArrayList<BankCard> getBankCards(String deviceId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			String response = postRequest(baseUrl + "get_cards", params);

			if(AppConfig.debug) Log.d("APIget-cards",response);

			return (ArrayList<BankCard>) JsonUtils.parseItems(response, ArrayList.class, BankCard.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Sends a Google Play purchase for checking: store is the literal GooglePlay, and
	 * verificationCode is sent under PurchaseToken, with PackageName and ProductId keeping their
	 * capitalized field names.
	 */
	@Override
	public TransactionResult verifyInAppPurchase(String deviceId, String packageName, String productId, String verificationCode) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("store", "\"GooglePlay\""));
			params.add(new RequestParam("PackageName", jsonString(packageName)));
			params.add(new RequestParam("ProductId", jsonString(productId)));
			params.add(new RequestParam("PurchaseToken", jsonString(verificationCode)));
			String response = postRequest(baseUrl + "purchase_inapp", params);

			if(AppConfig.debug) Log.d("APIpurchase-in-app", response);

			return (TransactionResult) JsonUtils.parseObject(response, TransactionResult.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Creates an account without device_id, ts or sign. Every field goes through jsonString, so a
	 * null argument is sent as the string "null"; the endpoint name here is appended with a
	 * leading slash.
	 */
	@Override
	public AuthResponseObject signUp(String email, String password, String fullName, String birthday) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("email", jsonString(email)));
			params.add(new RequestParam("password", jsonString(password)));
			params.add(new RequestParam("fullname", jsonString(fullName)));
			params.add(new RequestParam("birthday", jsonString(birthday)));
			String response = postRequest(baseUrl + "/sign-up", params);

			if(AppConfig.debug) Log.d("APIregisterNewUser", response);

			return (AuthResponseObject) JsonUtils.parseObject(response, AuthResponseObject.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Pages through the favorite ebooks of userId; user_id, per_page and page go in bare, and the
	 * reply parses into VBBookInfo items.
	 */
	@Override
	public ArrayList<VBBookInfo> getUserFavoriteBooks(String deviceId, int userId, int perPage, int pageNumber) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("user_id", userId + ""));
			params.add(new RequestParam("per_page", perPage + ""));
			params.add(new RequestParam("page", pageNumber + ""));
			String response = postRequest(baseUrl + "get_user_favorite_ebooks", params);

			if(AppConfig.debug) Log.d("APIget-user-favorite-ebooks",response );

			return (ArrayList<VBBookInfo>) JsonUtils.parseItems(response, ArrayList.class, VBBookInfo.class);
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public VBGetBooksListResponse getBooksList(String deviceId, String categoryIds, int limit, int page,
											   String orderBy, String order) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			// categoryIds is inserted unquoted, so it must already be JSON text such as [1,2]; a
			// null becomes the bare word null.
			params.add(new RequestParam("category_ids", categoryIds + ""));
			// A negative limit or page leaves per_page or page out of the request.
			if (limit >= 0) {
				params.add(new RequestParam("per_page", limit + ""));
			}

			if (page >= 0) {
				params.add(new RequestParam("page", page + ""));
			}

			// Null sort values leave sort_by and sort_order out instead of sending the quoted
			// string "null".
			if (orderBy != null) {
				params.add(new RequestParam("sort_by", jsonString(orderBy)));
			}

			if (order != null) {
				params.add(new RequestParam("sort_order", jsonString(order)));
			}

			String response = postRequest(baseUrl + "get_store_ebooks_list", params);

			if(AppConfig.debug) Log.d("APIget-store-ebooks-list", response);

			return (VBGetBooksListResponse) JsonUtils.parseObject(response, VBGetBooksListResponse.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * One endpoint serves two feeds: with notifications true the request carries notifications set
	 * to true; otherwise it asks for read activities grouped by subject_object.
	 */
	@Override
	public ArrayList<UserActivityData> getActivities(String deviceId, int perPage, int page, boolean notifications) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));

			if(notifications) {
				// Notifications
                params.add(new RequestParam("notifications", "true"));
			} else {
				// Recent activities
                params.add(new RequestParam("group", "\"subject_object\""));
				params.add(new RequestParam("verb", "\"read\""));
			}

			params.add(new RequestParam("per_page", perPage + ""));
			params.add(new RequestParam("page", page + ""));
			String response = postRequest(baseUrl + "get_activities", params);

            // Each feed keeps its own saved reply, get_activities or get_notifications, so a
            // fallback never shows one feed's data in the other. The page number is not part of
            // the key, so the saved copy is whichever page of that feed was fetched last.
            if (!notifications){
                if(errorShown){
                    response = loadCachedResponse("get_activities");
                    errorShown = false;
                } else {
                    saveCachedResponse("get_activities",response);
                }
            } else {
                if(errorShown){
                    response = loadCachedResponse("get_notifications");
                    errorShown = false;
                } else {
                    saveCachedResponse("get_notifications",response);
                }
            }

			if(AppConfig.debug) Log.d("APIget-friends-activities", response);

			return (ArrayList<UserActivityData>) JsonUtils.parseItems(response, ArrayList.class, UserActivityData.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Registers the device's name, model, OS and OS version, all escaped through jsonString, and
	 * folds the reply into one int code.
	 */
	@Override
	public int registerDevice(String deviceId, String deviceName, String deviceModel,
								   String deviceOs, String deviceOsVersion) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("device_name", jsonString(deviceName)));
			params.add(new RequestParam("device_model", jsonString(deviceModel)));
			params.add(new RequestParam("device_os", jsonString(deviceOs)));
			params.add(new RequestParam("device_os_ver", jsonString(deviceOsVersion)));
			final String response = postRequest(baseUrl + "register_device", params);
			if(AppConfig.debug) Log.d("APIregister-device",response);

            if(response.contains(context.getResources().getString(R.string.not_connect)))
                throw new SocketTimeoutException();

			// A result of 1 becomes 11 when the reply's connected field is true and 10 when false;
			// any other result is returned unchanged. Example: result 1 with connected false
			// returns 10, result 0 returns 0; a null connected value throws on unboxing and gives
			// -1.
			int result = (Integer) JsonUtils.parseResult(response, Integer.class);
			if(result == 1){
				if((Boolean) JsonUtils.parseField(response, Boolean.class, "connected")){
					return 11;
				} else {
					return 10;
				}
			} else {
				return result;
			}

		} catch (final Exception e) {
			return -1;
		}
	}

	/**
	 * Returns the parsed result, or -1 when the reply carries the not_connect text or cannot be
	 * parsed.
	 */
	@Override
	public int logout(String deviceId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			final String response = postRequest(baseUrl + "logout", params);
			if(AppConfig.debug) Log.d("APIlogout",response);

            if(response.contains(context.getResources().getString(R.string.not_connect)))
                throw new SocketTimeoutException();

			int result = (Integer) JsonUtils.parseResult(response, Integer.class);

			// After a successful logout, meaning result 1, the get_profile_ file is overwritten
			// with empty text.
			if(result == 1){
				saveCachedResponse("get_profile_","");
			}

			return result;

		} catch (final Exception e) {
			return -1;
		}
	}

	/**
	 * Uses the same get_store_ebooks_list endpoint as getBooksList, adding the escaped query q
	 * with per_page and page always present.
	 */
	@Override
	public ArrayList<VBBookInfo> searchBooks(String deviceId, Integer category, String query, int perPage, int page) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			// A non-null category is wrapped into a one-element JSON array, so 7 becomes [7]; null
			// leaves category_ids out.
			if(category != null) {
				params.add(new RequestParam("category_ids", "[" + category + "]"));
			}
			params.add(new RequestParam("q", jsonString(query)));
			params.add(new RequestParam("per_page", perPage + ""));
			params.add(new RequestParam("page", page+""));
			final String response = postRequest(baseUrl + "get_store_ebooks_list", params);

			if(AppConfig.debug) Log.d("APIsearch-store-ebooks",response);

			return (ArrayList<VBBookInfo>) JsonUtils.parseItems(response, ArrayList.class, VBBookInfo.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Logs in with username and password only: it sends a fixed device_id literal instead of a
	 * caller's id, and no ts or sign.
	 */
	@Override
	public AuthResponseObject refreshSession(String username, String password) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("username", jsonString(username)));
			params.add(new RequestParam("password", jsonString(password)));
			params.add(new RequestParam("device_id", "\"9db06bcff9248837f86d1a6bcf41c9e7\""));
			String response = postRequest(baseUrl + "login", params);
			if(AppConfig.debug) Log.d("APIlogin",response);
            if(response.contains(context.getResources().getString(R.string.not_connect))) throw new SocketTimeoutException();

			return (AuthResponseObject) JsonUtils.parseObject(response, AuthResponseObject.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Posts one reading update for an ebook and parses the reply into VBBookReadingInfo. Null
	 * action or type are sent as empty JSON strings. Example: progress 0.25 sends data as 0.25 and
	 * leaves highlight unused.
	 */
	@Override
	public VBBookReadingInfo saveReadingInfo(String deviceId, int ebookId, String lastSync, String action, String type, VBHighlight highlight, Double progress) {
		try {
			ObjectMapper mapper = new ObjectMapper();

			final long timeStamp = currentTimestamp();
			// Each argument is a finished JSON fragment. last_sync is inserted unquoted, so it
			// must already be JSON text; a null one is sent as null. data carries the progress
			// number when progress is non-null; otherwise it carries the highlight as serialized
			// by Jackson, where a null highlight becomes null.
			String response = postFields(baseUrl + "update_book_reading", "\"device_id\":\"" + deviceId + "\"",
					"\"ts\":" + timeStamp,
					"\"sign\":\"" + CommonUtils.signRequest(deviceId, timeStamp) + "\"",
					"\"ebook_id\":" + ebookId + "",
					"\"last_sync\":" + lastSync,
					"\"action\":" + jsonString(action != null ? action : ""),
					"\"type\":" + jsonString(type != null ? type : ""),
					"\"data\":" + ((progress != null) ? String.valueOf(progress) : mapper.writeValueAsString(highlight))
			);

			if(AppConfig.debug) Log.d("APIupdate-book-reading-info", response);

			return (VBBookReadingInfo) JsonUtils.parseObject(response, VBBookReadingInfo.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Parses with JsonUtils.parseSuggestions instead of parseItems, the same parser findFriends
	 * uses, into UserProfile items.
	 */
	@Override
	public ArrayList<UserProfile> getSuggestedFriends(String deviceId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			final String response = postRequest(baseUrl + "friends_suggestion", params);

			if(AppConfig.debug) Log.d("APIfriends-suggestion",response);

			return (ArrayList<UserProfile>) JsonUtils.parseSuggestions(response, ArrayList.class, UserProfile.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Asks get_store_categories with hot set to true and saves the reply under the single key
	 * get_hot_cat_, using the same flag-driven fallback as getStoreCategories.
	 */
	@Override
	public ArrayList<VBBookCategory> getHotCategories(String deviceId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("hot", "true"));
			String response = postRequest(baseUrl + "get_store_categories", params);
			if(errorShown){
                response = loadCachedResponse("get_hot_cat_");
                errorShown = false;
            } else {
                saveCachedResponse("get_hot_cat_",response);
            }
            if(AppConfig.debug) Log.d("APIget-hot-categories",response);
			return (ArrayList<VBBookCategory>) JsonUtils.parseItems(response, ArrayList.class, VBBookCategory.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * All five profile fields are always sent through jsonString, so a null one is sent as the
	 * string "null" rather than being left out.
	 */
	@Override
	public CommonJsonResponse updateProfile(String deviceId, String name, String birthday,
									String gender, String secondEmail, String phone) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("name", jsonString(name)));
			params.add(new RequestParam("birthday", jsonString(birthday)));
			params.add(new RequestParam("gender", jsonString(gender)));
			params.add(new RequestParam("email2", jsonString(secondEmail)));
			params.add(new RequestParam("phone", jsonString(phone)));
			final String response = postRequest(baseUrl + "update_profile", params);

			if(AppConfig.debug) Log.d("APIupdate-profile",response);

			return (CommonJsonResponse) JsonUtils.parseObject(response, CommonJsonResponse.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * lastSync is inserted unquoted, as in saveReadingInfo, so it must already be JSON text; null
	 * becomes the bare word null.
	 */
	@Override
	public VBBookReadingInfo getReadingInfo(String deviceId, int ebookId, String lastSync) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("ebook_id", ebookId+""));
			params.add(new RequestParam("last_sync", lastSync + ""));
			final String response = postRequest(baseUrl + "sync_book_reading", params);
			if(AppConfig.debug) Log.d("APIget-book-reading-info",response);
			return (VBBookReadingInfo) JsonUtils.parseObject(response, VBBookReadingInfo.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Saves the banner list under get_store_banners and falls back to it by the same flag rule as
	 * the other caching methods.
	 */
	@Override
	public ArrayList<StoreBanner> getStoreBanners(String deviceId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			String response = postRequest(baseUrl + "get_store_banners", params);

            if(errorShown){
                response = loadCachedResponse("get_store_banners");
                errorShown = false;
            } else {
                saveCachedResponse("get_store_banners",response);
            }

			if(AppConfig.debug) Log.d("APIget-store-banner",response);

			return (ArrayList<StoreBanner>) JsonUtils.parseItems(response, ArrayList.class, StoreBanner.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Pages through the users attached to an ebook via get_store_ebook_users, parsing UserProfile
	 * items.
	 */
	@Override
	public ArrayList<UserProfile> getBookReaders(String deviceId, int ebookId, int perPage, int page) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("ebook_id", ebookId + ""));
			params.add(new RequestParam("per_page", perPage + ""));
			params.add(new RequestParam("page", page + ""));
			String response = postRequest(baseUrl + "get_store_ebook_users", params);

			if(AppConfig.debug) Log.d("APIget-store-ebook-users",response);

			return (ArrayList<UserProfile>) JsonUtils.parseItems(response, ArrayList.class, UserProfile.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Signed request with no extra fields; returns the package list or null.
	 */
	@Override
	public ArrayList<SubscriptionPackage> getSubscriptionPackages(String deviceId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			String response = postRequest(baseUrl + "get_subscription_packages", params);

			if(AppConfig.debug) Log.d("APIget-subscription-packages",response);

			return (ArrayList<SubscriptionPackage>) JsonUtils.parseItems(response, ArrayList.class, SubscriptionPackage.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Shares the update_profile endpoint with updateProfile but sends only image, escaped as a
	 * JSON string, so the other profile fields are absent from this request.
	 */
	@Override
	public CommonJsonResponse updateProfilePhoto(String deviceId, String image) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("image", jsonString(image)));

			String response = postRequest(baseUrl + "update_profile", params);
			if(AppConfig.debug) Log.d("APIupdate-profile-photo", response);

			return (CommonJsonResponse) JsonUtils.parseObject(response, CommonJsonResponse.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Signed request with no extra fields, parsed with parseSuggestions like getSuggestedFriends.
	 */
	@Override
	public ArrayList<UserProfile> findFriends(String deviceId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			String response = postRequest(baseUrl + "find_friends", params);

			if(AppConfig.debug) Log.d("APIfind-friends", response);

			return (ArrayList<UserProfile>) JsonUtils.parseSuggestions(response, ArrayList.class, UserProfile.class);
		} catch (final Exception e) {
			return null;
		}
	}

    /**
     * Sends params as the request body of a POST and returns the reply text without throwing.
     * Status 204 gives an empty string, 200 gives the body read by CommonUtils.readStream, and any
     * other status, a timeout or another exception gives error text built from a string resource,
     * which callers receive in place of data.
     */
    public String postRequest(String url, List<RequestParam> params) {

        final HttpConnection connection;
        try {
            // Debug builds log the URL with the body text, which is built again below for sending.
            if(AppConfig.debug) if(params!=null) Log.d("URL","URL REQUEST : " + url +  "?" + JsonBuilder.buildJsonFromPairs(params));

            connection = HttpConnection.create();
            connection.open(new URL(url));
            // The 30000 ms limit is for connecting; a SocketTimeoutException raised by it reaches
            // the catch below.
            connection.getConnection().setConnectTimeout(30000);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            connection.setRequestProperty("Connection", "keep-alive");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // A null list sends a POST with no body, which confirmPaymentReturn uses when posting
            // to a complete URL.
            if(params!=null) {
                OutputStream os = connection.getOutputStream();
                // The body is encoded as UTF-8; closing the writer flushes its buffer, so the
                // whole body is written before the response code is requested.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
                writer.write(JsonBuilder.buildJsonFromPairs(params));
                writer.close();
                os.close();
            }

            final int responseCode = connection.getResponseCode();

            String response = null;
            // 204 returns before the flag and toast logic, so an empty reply counts as success and
            // leaves errorShown untouched.
            if(responseCode == HttpURLConnection.HTTP_NO_CONTENT) return "";
            if(responseCode == HttpURLConnection.HTTP_OK){
                response = CommonUtils.readStream(connection.getInputStream());
            } else {
                response = context.getResources().getString(R.string.not_connect) + " code:" + responseCode;
                // Only a failure while the flag is clear shows a toast; later failures just return
                // their text until a caching method clears the flag. Example: status 500 returns
                // the not_connect text followed by code:500.
                if(!errorShown) {
                    errorShown = true;
                    showToast(response);
                }
            }

            return response;

        } catch (SocketTimeoutException e) {
            if(AppConfig.debug) Log.e("ApiConnectexecPost", e.getMessage());

            String response = context.getResources().getString(R.string.not_connect) + " message: " + e.getMessage();
            if(!errorShown) {
                errorShown = true;
                showToast(response);
            }
            return response;
        } catch (final Exception e) {
            String response = context.getResources().getString(R.string.error_unexspected) + " ex:" + e.getMessage();
            if(!errorShown) {
                errorShown = true;
                showToast(response);
            }
            return response;
        }

	}

	/**
	 * Shares a text selection: the chapter index and the start and end index and offset pairs go
	 * in bare, and the selected text is escaped through jsonString; the field names keep their
	 * capitalization.
	 */
	@Override
	public CommonJsonResponse shareHighlight(String deviceId, int ebookId, int chapterIndex, int startIndex, int startOffset,
											 int endIndex, int endOffset, String text) {
		try {
			final long timeStamp = currentTimestamp();
			List<RequestParam> params = new ArrayList<>();

			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			params.add(new RequestParam("ts", "" + timeStamp));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, timeStamp) + "\""));
			params.add(new RequestParam("ebook_id", ebookId + ""));
			params.add(new RequestParam("ChapterIndex", chapterIndex + ""));
			params.add(new RequestParam("StartIndex", startIndex + ""));
			params.add(new RequestParam("StartOffset", startOffset + ""));
			params.add(new RequestParam("EndIndex", endIndex + ""));
			params.add(new RequestParam("EndOffset", endOffset + ""));
			params.add(new RequestParam("Text", jsonString(text)));
			final String response = postRequest(baseUrl + "share_book_content", params);

			if(AppConfig.debug) Log.d("APIshare-book-content",response);

			return (CommonJsonResponse) JsonUtils.parseObject(response, CommonJsonResponse.class);
		} catch (final Exception e) {
			return null;
		}
	}

    /**
     * Like postRequest but the body is built by JsonBuilder.buildJsonFromStrings from finished
     * fragments, so nested objects can be embedded, and a body is always written. Its error text
     * differs: a timeout returns the error_unexspected text alone, while other exceptions return
     * not_connect text with the message.
     */
    public String postFields(String urlStr, String... strings) {

        try {
            if(AppConfig.debug) Log.d("URL","URL REQUEST : " + urlStr +  "?" + JsonBuilder.buildJsonFromStrings(strings));

            HttpConnection connection = HttpConnection.create();
            connection.open(new URL(urlStr));
            connection.getConnection().setConnectTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
            final String sendBody = JsonBuilder.buildJsonFromStrings(strings);
            writer.write(sendBody);
            writer.close();
            os.close();

            final int responseCode = connection.getResponseCode();

            String response = null;
            // 204 and 200 behave as in postRequest: an empty string, or the body text read by
            // CommonUtils.readStream.
            if(responseCode == HttpURLConnection.HTTP_NO_CONTENT) return "";
            if(responseCode == HttpURLConnection.HTTP_OK){
                response = CommonUtils.readStream(connection.getInputStream());
            } else {
                response = context.getResources().getString(R.string.not_connect) + " code:" + responseCode;
                if(!errorShown) {
                    errorShown = true;
                    showToast(response);
                }
            }

            return response;

        } catch (SocketTimeoutException e) {
            if(AppConfig.debug) Log.e("ApiConnectexecPost", e.getMessage());

            String response = context.getResources().getString(R.string.error_unexspected) + "";
            if(!errorShown) {
                errorShown = true;
                showToast(response);
            }
            return response;
        } catch (final Exception e) {
            String response = context.getResources().getString(R.string.not_connect) + " ex:" + e.getMessage();
            if(!errorShown) {
                errorShown = true;
                showToast(response);
            }
            return response;
        }
    }

	/**
	 * A userId of -1 leaves user_id out; any other id is sent bare to get_profile.
	 */
	@Override
	public UserProfile getUserProfile(String deviceId, int userId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));

			if(userId != -1) {
				params.add(new RequestParam("user_id", userId + ""));
			}

			final String response = postRequest(baseUrl + "get_profile", params);

			if(AppConfig.debug) Log.d("APIget-use-profile-details",response);

			return (UserProfile) JsonUtils.parseObject(response, UserProfile.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Sends the gift code escaped through jsonString and parses the reply as a TransactionResult.
	 */
	@Override
	public TransactionResult redeemCode(String deviceId, String giftCode) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("giftcode", jsonString(giftCode)));
			String response = postRequest(baseUrl + "redeem_code", params);

			if(AppConfig.debug) Log.d("APIredeem-code", response);

			return (TransactionResult) JsonUtils.parseObject(response, TransactionResult.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Every optional argument adds its field only when non-null, under the field name written
	 * beside it, so absent payment details are left out rather than sent as "null".
	 */
	@Override
	public TransactionResult purchaseSubscription(String deviceId, int packageId, String bankId, String cardCode,
										String cardNo, String cardDate, String cardCvv, String expYear, String cardType,
										String type, String captcha) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("package_id", packageId + ""));

			if (bankId != null) {
				params.add(new RequestParam("bank_id", jsonString(bankId)));
			}

			if (cardCode != null) {
				params.add(new RequestParam("card_id", jsonString(cardCode)));
			}

			if (cardNo != null) {
				params.add(new RequestParam("card_no", jsonString(cardNo)));
			}

			if (cardDate != null) {
				params.add(new RequestParam("card_name", jsonString(cardDate)));
			}

			if (cardCvv != null) {
				params.add(new RequestParam("card_month", jsonString(cardCvv)));
			}

			if (expYear != null) {
				// expYear is parsed as an int and zero-padded to two digits, so "7" becomes "07"
				// and "27" stays "27"; a non-numeric value throws NumberFormatException and the
				// method returns null.
				params.add(new RequestParam("card_year", "\"" + String.format("%02d", Integer.valueOf(expYear)) + "\""));
			}

			if (cardType != null) {
				params.add(new RequestParam("card_type", jsonString(cardType)));
			}

			if (type != null) {
				params.add(new RequestParam("auth_method", jsonString(type)));
			}

			if (captcha != null) {
				params.add(new RequestParam("payment_method", jsonString(captcha)));
			}

			final String response = postRequest(baseUrl + "purchase_subscription", params);

			if(AppConfig.debug) Log.d("APIpurchase-subscription", response);

			return (TransactionResult) JsonUtils.parseObject(response, TransactionResult.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Wraps the text in a message with what 0, the only code UiHandler acts on. It dereferences
	 * uiHandler, so showToast must have assigned it first.
	 */
	protected void sendToUiHandler(final String message) {
		Message msg = uiHandler.obtainMessage(0);
		msg.obj = message;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Null until the first toast; showToast replaces it on every call.
	 */
	public UiHandler uiHandler;

	/**
	 * Signed request with no extra fields; the reply parses into a list of BankType.
	 */
	@Override
	public ArrayList<BankType> getBankTypes(String deviceId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			final String response = postRequest(baseUrl + "get_banks", params);

			if(AppConfig.debug) Log.d("APIget-banks", response);

			return (ArrayList<BankType>) JsonUtils.parseItems(response, ArrayList.class, BankType.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Starts a new HandlerThread named UIHandler, points uiHandler at its looper and queues the
	 * message, so the Toast is created on that thread rather than on the calling thread.
	 */
	public void showToast(final String message){
		HandlerThread handlerThread = new HandlerThread("UIHandler");
		handlerThread.start();
		uiHandler = new UiHandler(handlerThread.getLooper());
		sendToUiHandler(message);
	}

	/**
	 * Reads only the settings field of the reply into a CloudSetting, the same field
	 * updateCloudSetting parses from its reply.
	 */
	@Override
	public CloudSetting getCloudSetting(String deviceId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			final String response = postRequest(baseUrl + "get_settings", params);

			if(AppConfig.debug) Log.d("APIget-settings",response);

			return (CloudSetting) JsonUtils.parseField(response, CloudSetting.class, "settings");
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Sends an account from a social provider without device_id, ts or sign. email and socialType
	 * pass straight through jsonString, so null ones become the string "null"; a nonzero birthDate
	 * goes in as a bare number.
	 */
	@Override
	public AuthResponseObject loginWithSocialAccount(String email, String profileLink, String fullName, String gender,
											 String socialType, long birthDate) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("email", jsonString(email)));
			// A null link, name or gender is sent as an empty string, and a birthDate of 0 as null.
			params.add(new RequestParam("link", jsonString(profileLink != null ? profileLink : "")));
			params.add(new RequestParam("name", jsonString(fullName != null ? fullName : "")));
			params.add(new RequestParam("gender", jsonString(gender != null ? gender : "")));
			params.add(new RequestParam("type", jsonString(socialType)));
			params.add(new RequestParam("bod", ""+(birthDate != 0 ? birthDate : "null")));
			String response = postRequest(baseUrl + "/connect_social", params);
			if(AppConfig.debug) Log.d("APIsocial_login",response);

			return (AuthResponseObject) JsonUtils.parseObject(response, AuthResponseObject.class);
		} catch (final Exception e) {
			return null;
		}
    }

	/**
	 * per_page and page are always sent, unlike getBooksList; a userId of -1 leaves user_id out,
	 * and the reply is parsed as a VBGetBooksListResponse.
	 */
	@Override
	public VBGetBooksListResponse getBooksByShelf(String deviceId, int userId, int limit, int page, String orderBy, String order) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("per_page", limit + ""));
			params.add(new RequestParam("page", page + ""));

			if (userId != -1){
				params.add(new RequestParam("user_id", userId + ""));
			}

			final String response = postRequest(baseUrl + "get_ebooks_list", params);

			if(AppConfig.debug) Log.d("APIget-ebooks-list",response);

			return (VBGetBooksListResponse) JsonUtils.parseObject(response, VBGetBooksListResponse.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Pages through the reviews of an ebook; ebook_id, per_page and page go in bare and the reply
	 * parses into UserReview items.
	 */
	@Override
	public ArrayList<UserReview> getReviews(String deviceId, int ebookId, int perPage, int page) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("ebook_id", ebookId + ""));
			params.add(new RequestParam("per_page", perPage + ""));
			params.add(new RequestParam("page", page + ""));
			final String response = postRequest(baseUrl + "get_reviews", params);

			if(AppConfig.debug) Log.d("APIget-reviews",response);

			return (ArrayList<UserReview>) JsonUtils.parseItems(response, ArrayList.class, UserReview.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Saves under get_store_home whatever page was requested, so the fallback shows the last page
	 * saved.
	 */
	@Override
	public ArrayList<StoreHomeBlockContent> getStoreHomeContent(String deviceId, int perPage, int page) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("per_page", perPage + ""));
			params.add(new RequestParam("page", page + ""));
			String response = postRequest(baseUrl + "get_store_home", params);

            if(errorShown){
                response = loadCachedResponse("get_store_home");
                errorShown = false;
            } else {
                saveCachedResponse("get_store_home",response);
            }

			if(AppConfig.debug) Log.d("APIget-store-home", response);

			return (ArrayList<StoreHomeBlockContent>) JsonUtils.parseItems(response, ArrayList.class, StoreHomeBlockContent.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Posts the ebook id to add_to_library and parses the reply as a CommonJsonResponse.
	 */
	@Override
	public CommonJsonResponse addToLibrary(String deviceId, int ebookId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("ebook_id", ebookId + ""));
			String response = postRequest(baseUrl + "add_to_library", params);

			if(AppConfig.debug) Log.d("APIadd_to_library",response);

			return (CommonJsonResponse) JsonUtils.parseObject(response, CommonJsonResponse.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Asks for the ratings of an ebook, with object_type fixed to ebook as in submitRating.
	 */
	@Override
	public UserRating getRating(String deviceId, int ebookId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("object_id", ebookId + ""));
			params.add(new RequestParam("object_type", "\"ebook\""));
			String response = postRequest(baseUrl + "get_ratings", params);

			if(AppConfig.debug) Log.d("APIget-ratings",response);

			return (UserRating) JsonUtils.parseObject(response, UserRating.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * following chooses the endpoint: true posts to get_followings, false to get_followers, with
	 * the same params and UserProfile parsing; a userId of -1 leaves user_id out.
	 */
	@Override
	public ArrayList<UserProfile> getFollows(String deviceId, boolean following, int userId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));

			if(userId != -1){
				params.add(new RequestParam("user_id", userId + ""));
			}

			if (following) {
				final String response = postRequest(baseUrl + "get_followings", params);
				if(AppConfig.debug) Log.d("APIget_followings",response);
				return (ArrayList<UserProfile>) JsonUtils.parseItems(response, ArrayList.class, UserProfile.class);
			} else {
				final String response = postRequest(baseUrl + "get_followers", params);
				if(AppConfig.debug) Log.d("APIget_followers",response);
				return (ArrayList<UserProfile>) JsonUtils.parseItems(response, ArrayList.class, UserProfile.class);
			}
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Posts followId and the unfollow flag to follow and parses the reply as a CommonJsonResponse.
	 */
	@Override
	public CommonJsonResponse follow(String deviceId, int followId, boolean unfollow, String followName) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("follow_id", followId + ""));
			// unfollow goes in as the bare literal true or false.
			params.add(new RequestParam("unfollow", "" + unfollow));

            if(!unfollow) {
				JSONObject analyticsParameters = new JSONObject();
				analyticsParameters.put("Follow ID", followId);
				analyticsParameters.put("Follow Name", followName);
			}

			String response = postRequest(baseUrl + "follow", params);
			if(AppConfig.debug) Log.d("APIfollow",response);
			return (CommonJsonResponse) JsonUtils.parseObject(response, CommonJsonResponse.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Overload without a user id; posts to user_info rather than get_profile.
	 */
	@Override
	public UserProfile getUserProfile(String deviceId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			String response = postRequest(baseUrl + "user_info", params);

			if(AppConfig.debug) Log.d("APIuser-info",response);

			return (UserProfile) JsonUtils.parseObject(response, UserProfile.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Posts only device_id and the escaped app_version to get_app_info, without ts or sign, so it
	 * does not read currentTimestamp.
	 */
	@Override
	public CommonJsonResponse getTimestamp(String deviceId, String appVersion) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			params.add(new RequestParam("app_version", jsonString(appVersion)));

			final String response = postRequest(baseUrl + "get_app_info", params);

			if(AppConfig.debug) Log.d("APIget-app-info",response);

			return (CommonJsonResponse) JsonUtils.parseObject(response, CommonJsonResponse.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Links a social identity with an identify_type from the caller, unlike socialLogin; replies
	 * containing the not_connect text become a null result the same way.
	 */
	@Override
	public AuthResponseObject linkSocialProfile(String deviceId, String identifyType, String identifyId) {
        try {
            List<RequestParam> params = new ArrayList<>();
            params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
            long ts = currentTimestamp();
            params.add(new RequestParam("ts", "" + ts));
            params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
            params.add(new RequestParam("identify_id", jsonString(identifyId)));
            params.add(new RequestParam("identify_type", jsonString(identifyType)));

            String response = postRequest(baseUrl + "update_link_profile", params);
            if(AppConfig.debug) Log.d("APIupdate_link_profile", response);

            if(response.contains(context.getResources().getString(R.string.not_connect))) throw new SocketTimeoutException();

            return (AuthResponseObject) JsonUtils.parseObject(response, AuthResponseObject.class);
        } catch (final Exception e) {
            Log.d("APIlogin", "EXCEPTION");
            return null;
        }
    }

	/**
	 * Uploads the public key, escaped as a JSON string, to add_key.
	 */
	@Override
	public CommonJsonResponse sendPublicKey(String deviceId, String publicKey) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("public_key", jsonString(publicKey)));
			String response = postRequest(baseUrl + "add_key", params);
			if(AppConfig.debug) Log.d("APIsend-public-key",response);
			return (CommonJsonResponse) JsonUtils.parseObject(response, CommonJsonResponse.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Signed request with no extra fields; the reply parses into a list of PaymentMethodType.
	 */
	@Override
	public ArrayList<PaymentMethodType> getPaymentMethods(String deviceId) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			String response = postRequest(baseUrl + "get_payments", params);

			if(AppConfig.debug) Log.d("APIget-payment-methods",response);

			return (ArrayList<PaymentMethodType>) JsonUtils.parseItems(response, ArrayList.class, PaymentMethodType.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * queryString is the complete URL, not a path under baseUrl, and it is posted with no body and
	 * no signature fields.
	 */
	@Override
	public TransactionResult confirmPaymentReturn(String queryString) {
		try {
			final String response = postRequest(queryString, null);
			if(AppConfig.debug) Log.d("APIpayment-return", response);

			return (TransactionResult) JsonUtils.parseObject(response, TransactionResult.class);
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public int getActivitiesErrorCode() {
		// Reads only the cached get_activities_v2 response (the feed's last page) and makes no
		// request. Returns -1 when no cache file exists. Parse and unboxing errors are not caught here.
		String response = loadCachedResponse("get_activities_v2");
		if(response==null) return -1;
		return (Integer) JsonUtils.parseResult(response, Integer.class);
	}

	/**
	 * Email login: email is sent as username, and unlike refreshSession the request carries
	 * device_id, ts and sign.
	 */
	@Override
	public AuthResponseObject signIn(String deviceId, String email, String password) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("username", jsonString(email)));
			params.add(new RequestParam("password", jsonString(password)));
			String response = postRequest(baseUrl + "login", params);
			if(AppConfig.debug) Log.d("APIlogin",response);

			return (AuthResponseObject) JsonUtils.parseObject(response, AuthResponseObject.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Unlike getActivities there is no notifications mode, and every page is saved under the one
	 * key get_activities_v2.
	 */
	@Override
	public ArrayList<UserActivityData> getActivitiesV2(String deviceId, int perPage, int page) {
		try {
			List<RequestParam> params = new ArrayList<>();
			params.add(new RequestParam("device_id", "\"" + deviceId + "\""));
			long ts = currentTimestamp();
			params.add(new RequestParam("ts", "" + ts));
			params.add(new RequestParam("sign", "\"" + CommonUtils.signRequest(deviceId, ts) + "\""));
			params.add(new RequestParam("per_page", perPage + ""));
			params.add(new RequestParam("page", page + ""));
			String response = postRequest(baseUrl + "get_activities_v2", params);

            if(errorShown){
                response = loadCachedResponse("get_activities_v2");
                errorShown = false;
            } else {
                saveCachedResponse("get_activities_v2",response);
            }
			if(AppConfig.debug) Log.d("APIget-friends-activities-v2",response);

			return (ArrayList<UserActivityData>) JsonUtils.parseItems(response, ArrayList.class, UserActivityData.class);
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Runs on the looper handed over by showToast; only messages with what 0 show a long toast
	 * with the text in obj.
	 */
	private final class UiHandler extends Handler {

		public UiHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			if(msg.what==0){
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
			}

		}
	}
}
