/*
 * Client for a book-store and social-reading web service. Each public method builds form
 * parameters whose values are already written as JSON literals, and most add a device id, a
 * server-adjusted timestamp and a signature from HotdealUtils.computeApiSign. The request goes
 * through excutePost or excutePostJsonParams, and HotdealJsonParser maps the reply into model
 * objects. Network and parse failures never reach callers as exceptions: the HTTP helpers raise
 * one modal error dialog through showMessage, and the API method returns null or -1. The
 * isShowingDialog field is shared state: the helpers set it, the dialog button clears it, and
 * several list methods check it after their request to fall back to a cached JSON file.
 */
package vn.obvato.android.net;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.epubtest.SkyApplication;
import com.syrevan.epubtest.SkySetting;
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
import com.vellaza.android.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

import vn.obvato.android.utils.Constants;
import vn.obvato.android.utils.HotdealUtils;

/**
 * Implements IHotdealApi on top of ApiConnect. The inherited mContext supplies string resources,
 * layouts and the files directory used throughout.
 */
public class HotdealApi extends ApiConnect implements IHotdealApi {
    private static final String TAG = "HotdealApi";
    /**
     * Connect timeout in milliseconds (10 seconds), applied to every request made here. Only the
     * connection phase is bounded by this value.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    /**
     * When non-null, createInstance returns this object instead of building a real client.
     */
    private static IHotdealApi sMock = null;
    private String baseUrl;
    /**
     * Set by an HTTP helper when it decides to show an error dialog, and cleared by the dialog's
     * button, by a failure while showing it, or by the cache-aware methods after they read it.
     * While it is true, further errors raise no new dialog.
     */
    private boolean isShowingDialog = false;
    /**
     * Replaced on every showMessage call with a handler bound to a newly started HandlerThread.
     */
    public UIHandler uiHandler;

    /**
     * baseUrl is joined to endpoint names by plain concatenation with no separator added, so names
     * like "login" and "/sign-up" join differently.
     */
    public HotdealApi(Context context, String baseUrl) {
        super(context);
        this.baseUrl = baseUrl;
    }

    /**
     * Returns sMock when one is set; otherwise each call builds a new client, and each new client
     * has its own isShowingDialog flag.
     */
    public static IHotdealApi createInstance(Context context, String baseUrl) {
        return sMock != null ? sMock : new HotdealApi(context, baseUrl);
    }

    /**
     * Sends a GET with the parameters appended after '?' and returns the body on 200, otherwise
     * "". Any failure raises at most one error dialog, guarded by isShowingDialog, so an empty
     * body and a failure look the same to the caller.
     */
    public String excuteGet(String url, List<NameValuePair> params) {
        String result = "";
        try {
            if (Constants.ENABLE_LOGGING) {
                Log.d("URL", "URL REQUEST : " + url + "?"
                        + ParamsQueryBuilder.toQuery(params));
            }
            // A fresh pooler object is created per request. The connect timeout is set on its
            // HttpURLConnection before the response code is read.
            URLConnectionPooler httpClient = URLConnectionPooler.newInstance();
            httpClient.openConnection(new URL(url + "?"
                    + ParamsQueryBuilder.toQuery(params)));
            httpClient.getHttpURLConnection().setConnectTimeout(
                    CONNECTION_TIMEOUT);
            httpClient.setRequestMethod("GET");
            httpClient.setRequestProperty("Connection", "keep-alive");
            int responseCode = httpClient.getResponseCode();

            // Only 200 counts as success here; unlike the POST helpers, a 204 falls into the error
            // branch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = httpClient.getInputStream();
                result = HotdealUtils.getStringFromInputStream(in);
            } else {
                String mess = mContext.getResources().getString(
                        R.string.not_connect);
                if (!isShowingDialog) {
                    isShowingDialog = true;
                    showMessage(mess);
                }
            }

        } catch (ConnectTimeoutException e) {
            // A connect timeout gets the generic unexpected-error text, while every other
            // exception gets the not-connected text.
            if (Constants.ENABLE_LOGGING) {
                Log.e("ApiConnectexecGet", e.getMessage());
            }
            String mess = mContext.getResources().getString(
                    R.string.error_unexspected);
            if (!isShowingDialog) {
                isShowingDialog = true;
                showMessage(mess);
            }
        } catch (Exception e) {
            String mess = mContext.getResources().getString(
                    R.string.not_connect);
            if (!isShowingDialog) {
                isShowingDialog = true;
                showMessage(mess);
            }
        }
        return result;
    }

    /**
     * Returns "" for 204 and the body for 200. Other statuses and most exceptions return an error
     * text built from the localized not_connect string plus " code:<status>" or " ex:<message>". A
     * connect timeout returns the error_unexspected text. Several callers detect failure by
     * searching the reply for not_connect, so changing these texts changes their behaviour.
     */
    public String excutePost(String url, List<NameValuePair> params) {
        String result = "";
        try {
            if (Constants.ENABLE_LOGGING && params != null) {
                // parameters may carry passwords or card data, so only the url is logged
                Log.d("URL", "URL REQUEST : " + url);
            }
            URLConnectionPooler httpClient = URLConnectionPooler.newInstance();
            httpClient.openConnection(new URL(url));
            httpClient.getHttpURLConnection().setConnectTimeout(
                    CONNECTION_TIMEOUT);
            httpClient.setRequestMethod("POST");
            httpClient.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            httpClient.setRequestProperty("Connection", "keep-alive");
            httpClient.setDoInput(true);
            httpClient.setDoOutput(true);
            // A null params list sends no body at all, which purchaseConfirm uses to POST to a
            // caller-supplied URL.
            if (params != null) {
                OutputStream os = httpClient.getOutputStream();
                // The form body is written as UTF-8, and both the writer and the stream are closed
                // before the response code is requested.
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "utf-8"));
                writer.write(ParamsQueryBuilder.toQuery(params));
                writer.close();
                os.close();
            }

            int responseCode = httpClient.getResponseCode();

            // A 204 returns an empty string rather than an error text, so callers go on to parse
            // "".
            if (responseCode == 204) {
                result = "";
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = httpClient.getInputStream();
                result = HotdealUtils.getStringFromInputStream(in);
            } else {
                // For example, a 500 reply yields the not_connect text followed by " code:500".
                // That string is shown in the dialog and also returned, which is why callers can
                // test it with contains.
                result = mContext.getResources().getString(R.string.not_connect)
                        + " code:" + responseCode;
                if (!isShowingDialog) {
                    isShowingDialog = true;
                    showMessage(result);
                }
            }

        } catch (ConnectTimeoutException e) {
            if (Constants.ENABLE_LOGGING) {
                Log.e("ApiConnectexecPost", e.getMessage());
            }
            // Unlike the other failure branches, this result is not built from the not_connect
            // string.
            result = mContext.getResources().getString(
                    R.string.error_unexspected);
            if (!isShowingDialog) {
                isShowingDialog = true;
                showMessage(result);
            }
        } catch (Exception e) {
            // e.getMessage() can be null, and string concatenation then yields the suffix "
            // ex:null".
            result = mContext.getResources().getString(R.string.not_connect)
                    + " ex:" + e.getMessage();
            if (!isShowingDialog) {
                isShowingDialog = true;
                showMessage(result);
            }
        }
        return result;
    }

    /**
     * Same request and result rules as excutePost, but the body comes from
     * ParamsQueryBuilder.toQuery applied to raw varargs fragments that callers pre-format as JSON
     * members, such as "\"ts\":123". Unlike excutePost, a body is always written.
     */
    public String excutePostJsonParams(String url, String... params) {
        String result = "";
        try {
            if (Constants.ENABLE_LOGGING) {
                Log.d("URL", "URL REQUEST : " + url + "?"
                        + ParamsQueryBuilder.toQuery(params));
            }
            URLConnectionPooler httpClient = URLConnectionPooler.newInstance();
            httpClient.openConnection(new URL(url));
            httpClient.getHttpURLConnection().setConnectTimeout(
                    CONNECTION_TIMEOUT);
            httpClient.setRequestMethod("POST");
            httpClient.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            httpClient.setRequestProperty("Connection", "keep-alive");
            httpClient.setDoInput(true);
            httpClient.setDoOutput(true);
            OutputStream os = httpClient.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    os, "utf-8"));
            writer.write(ParamsQueryBuilder.toQuery(params));
            writer.close();
            os.close();
            int responseCode = httpClient.getResponseCode();

            // Reply handling mirrors excutePost: "" for 204, the body for 200, and otherwise an
            // error text prefixed by not_connect.
            if (responseCode == 204) {
                result = "";
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = httpClient.getInputStream();
                result = HotdealUtils.getStringFromInputStream(in);
            } else {
                result = mContext.getResources().getString(R.string.not_connect)
                        + " code:" + responseCode;
                if (!isShowingDialog) {
                    isShowingDialog = true;
                    showMessage(result);
                }
            }

        } catch (ConnectTimeoutException e) {
            if (Constants.ENABLE_LOGGING) {
                Log.e("ApiConnectexecPost", e.getMessage());
            }
            result = mContext.getResources().getString(
                    R.string.error_unexspected);
            if (!isShowingDialog) {
                isShowingDialog = true;
                showMessage(result);
            }
        } catch (Exception e) {
            result = mContext.getResources().getString(R.string.not_connect)
                    + " ex:" + e.getMessage();
            if (!isShowingDialog) {
                isShowingDialog = true;
                showMessage(result);
            }
        }
        return result;
    }

    /**
     * Starts a new HandlerThread for every message and posts the text to a UIHandler bound to that
     * thread's looper, so the dialog is built on that thread, not the caller's. Every call in this
     * class comes just after isShowingDialog is set, so only one message is queued until the flag
     * is cleared.
     */
    public void showMessage(String mess) {
        Thread uiThread = new HandlerThread("UIHandler");
        uiThread.start();
        uiHandler = new UIHandler(((HandlerThread) uiThread).getLooper());
        handleUIRequest(mess);
    }

    protected void handleUIRequest(String message) {
        // obtainMessage takes a Message from the handler's pool. The text travels in obj, and
        // DISPLAY_UI_DIALOG routes it to showErrorDialog in handleMessage.
        Message msg = uiHandler.obtainMessage(UIHandler.DISPLAY_UI_DIALOG);
        msg.obj = message;
        uiHandler.sendMessage(msg);
    }

    /**
     * Unlike the signed endpoints further down, this login sends a fixed device_id literal and no
     * ts or sign fields.
     */
    @Override
    public AuthResponseObject signIn(String email, String password) {
        AuthResponseObject obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            // String values are quoted (typed text also escaped) so each goes out as a JSON
            // string literal. Numbers and booleans elsewhere are sent bare.
            _params.add(new BasicNameValuePair("username", JSONObject.quote("" + email)));
            _params.add(new BasicNameValuePair("password", JSONObject.quote("" + password)));
            _params.add(new BasicNameValuePair("device_id",
                    "\"9db06bcff9248837f86d1a6bcf41c9e7\""));
            String jResponse = excutePost(baseUrl + "login", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApilogin", jResponse);
            }
            // A not_connect error text is turned into an exception, so the catch returns null
            // instead of passing the message to the JSON parser.
            if (jResponse
                    .contains(mContext.getResources().getString(
                            R.string.not_connect))) {
                throw new ConnectTimeoutException();
            }
            // Parse exceptions are swallowed too, so a null result means either a network failure
            // or a reply that could not be mapped.
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    AuthResponseObject.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Posts to "/sign-up", whose leading slash is appended to baseUrl as-is. Email, password and
     * name are escaped with JSONObject.quote, but birthday is only wrapped in quote marks. There
     * is no not_connect check, so an error text reaches the parser; if parsing throws, the method
     * returns null.
     */
    @Override
    public AuthResponseObject register(String email, String password,
            String name, String birthday) {
        AuthResponseObject obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("email", JSONObject.quote("" + email)));
            _params.add(new BasicNameValuePair("password", JSONObject.quote("" + password)));
            _params.add(new BasicNameValuePair("fullname", JSONObject.quote("" + name)));
            _params.add(new BasicNameValuePair("birthday", "\"" + birthday
                    + "\""));
            String jResponse = excutePost(baseUrl + "/sign-up", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiregisterNewUser", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    AuthResponseObject.class);
        } catch (Exception e) {
        }
        return obj;
    }

    @Override
    public AuthResponseObject socialLogin(String email, String link,
            String name, String gender, String cType, long birthday) {
        AuthResponseObject obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            // email and type use "" + value, so a null is sent as the string "null". link, name
            // and gender send "" for null instead.
            _params.add(new BasicNameValuePair("email", JSONObject.quote("" + email)));
            _params.add(new BasicNameValuePair("link",
                    JSONObject.quote(link == null ? "" : link)));
            _params.add(new BasicNameValuePair("name",
                    JSONObject.quote(name == null ? "" : name)));
            _params.add(new BasicNameValuePair("gender",
                    JSONObject.quote(gender == null ? "" : gender)));
            _params.add(new BasicNameValuePair("type", JSONObject.quote("" + cType)));
            // A birthday of 0 is sent as null; any other value is sent as the plain number.
            _params.add(new BasicNameValuePair("bod", ""
                    + (birthday == 0 ? "null" : birthday)));

            // Also uses a slash-prefixed endpoint. Any exception, from the request or from mapping
            // to AuthResponseObject, ends in a null result.
            String jResponse = excutePost(baseUrl + "/connect_social", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApisocial_login", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    AuthResponseObject.class);
        } catch (Exception e) {

        }
        return obj;
    }

    /**
     * user_id is inserted unquoted, so the server receives it as a bare token, and a null userId
     * becomes the bare word null. No ts or sign is added.
     */
    @Override
    public AuthResponseObject signOut(String userId) {
        AuthResponseObject obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("user_id", "" + userId));
            String jResponse = excutePost(baseUrl + "/sign-out", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApisignOut", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    AuthResponseObject.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * A typical signed request: device_id is quoted, ts is a bare number, and sign is quoted. A
     * booksPerPage of 20 and a pageNumber of 2 are sent as per_page 20 and page 2, both bare
     * numbers.
     */
    @Override
    public VBGetBooksListResponse getEbooksList(String deviceKey, int activeId,
            int booksPerPage, int pageNumber, String sortBy, String sortOrder) {
        VBGetBooksListResponse obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            // One timestamp reading feeds both the ts field and computeApiSign, so the two values
            // sent always come from the same second.
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("per_page", "" + booksPerPage));
            _params.add(new BasicNameValuePair("page", "" + pageNumber));
            // An activeId of -1 means no user, so the field is left out rather than sent as -1.
            if (activeId != -1) {
                _params.add(new BasicNameValuePair("user_id", "" + activeId));
            }
            String jResponse = excutePost(baseUrl + "get_ebooks_list", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-ebooks-list", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    VBGetBooksListResponse.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * ebook_id is sent as a bare number. There is no not_connect check before parsing, and any
     * failure returns null.
     */
    @Override
    public VBBookDetails getEbookDetails(String deviceKey, int bookId) {
        VBBookDetails obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("ebook_id", "" + bookId));
            String jResponse = excutePost(baseUrl + "get_ebook_details",
                    _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-ebook-details", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    VBBookDetails.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Starts the cache-aware pattern that several list methods share. After the POST, a set
     * isShowingDialog means the reply is discarded, the "get_store_home" file is read instead, and
     * the flag is cleared; otherwise the fresh reply is written to the cache.
     */
    @Override
    public ArrayList<StoreHomeBlockContent> getStoreHomeContent(
            String deviceKey, int booksPerPage, int pageNumber) {
        ArrayList<StoreHomeBlockContent> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("per_page", "" + booksPerPage));
            _params.add(new BasicNameValuePair("page", "" + pageNumber));
            String jResponse = excutePost(baseUrl + "get_store_home", _params);
            // The flag is true if this request raised an error dialog, but also if an earlier
            // dialog is still open, since only its button or a failure in showing it clears the
            // flag otherwise. Clearing it here lets the next failure raise a new dialog.
            if (isShowingDialog) {
                // getJsonCacheString gives null when no cached file exists. The outcome then
                // depends on how logging and HotdealJsonParser treat null, and any exception they
                // throw ends in a null return.
                jResponse = getJsonCacheString("get_store_home");
                isShowingDialog = false;
            } else {
                // Reaching this branch means excutePost returned a 200 or 204 result, because
                // every failure branch leaves the flag set. The raw reply, even an empty 204 body,
                // overwrites the cached copy.
                writeJsonCache("get_store_home", jResponse);
            }
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-store-home", jResponse);
            }
            obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                    ArrayList.class, StoreHomeBlockContent.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * The cache file name includes parentId, so parentId 7 reads and writes "get_store_cat_7" and
     * each category level keeps its own cached reply.
     */
    @Override
    public ArrayList<VBBookCategory> getStoreCategories(String deviceKey,
            int parentId) {
        ArrayList<VBBookCategory> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("category_id", "" + parentId));
            String jResponse = excutePost(baseUrl + "get_store_categories",
                    _params);
            if (isShowingDialog) {
                jResponse = getJsonCacheString("get_store_cat_" + parentId);
                isShowingDialog = false;
            } else {
                writeJsonCache("get_store_cat_" + parentId, jResponse);
            }
            if (Constants.ENABLE_LOGGING) {
                // Long replies are logged in 4000-character slices so that each log call stays
                // within logcat's line length. For a length of 9500, chunkCount is 2 and the
                // slices are [0,4000), [4000,8000) and [8000,9500). An exact multiple such as 8000
                // also gives chunkCount 2, and its final slice from substring(8000) is empty.
                if (jResponse.length() > 4000) {
                    Log.v(TAG, "sb.length = " + jResponse.length());
                    int chunkCount = jResponse.length() / 4000; // integer
                                                                // division
                    for (int i = 0; i <= chunkCount; i++) {
                        int max = 4000 * (i + 1);
                        // The last slice uses the single-argument substring, so it never indexes
                        // past the end of the string.
                        if (max >= jResponse.length()) {
                            Log.v(TAG, "chunk " + i + " of " + chunkCount
                                    + ":" + jResponse.substring(4000 * i));
                        } else {
                            Log.v(TAG, "chunk " + i + " of " + chunkCount
                                    + ":"
                                    + jResponse.substring(4000 * i, max));
                        }
                    }
                } else {
                    Log.d("HotdealApiget-store-categories", jResponse);
                }
            }
            obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                    ArrayList.class, VBBookCategory.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Reuses the categories endpoint, with hot=true in place of a category_id. It caches under the
     * fixed name "get_hot_cat_", separate from the per-parent names that getStoreCategories uses.
     */
    @Override
    public ArrayList<VBBookCategory> getHotCategories(String deviceKey) {
        ArrayList<VBBookCategory> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("hot", "true"));
            String jResponse = excutePost(baseUrl + "get_store_categories",
                    _params);
            if (isShowingDialog) {
                jResponse = getJsonCacheString("get_hot_cat_");
                isShowingDialog = false;
            } else {
                writeJsonCache("get_hot_cat_", jResponse);
            }
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-hot-categories", jResponse);
            }
            obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                    ArrayList.class, VBBookCategory.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * A signed call with no other fields. It follows the same cache swap as getStoreHomeContent
     * under the file name "get_store_banners".
     */
    @Override
    public ArrayList<StoreBanner> getStoreBanners(String deviceKey) {
        ArrayList<StoreBanner> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            String jResponse = excutePost(baseUrl + "get_store_banners",
                    _params);
            if (isShowingDialog) {
                jResponse = getJsonCacheString("get_store_banners");
                isShowingDialog = false;
            } else {
                writeJsonCache("get_store_banners", jResponse);
            }
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-store-banner", jResponse);
            }
            obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                    ArrayList.class, StoreBanner.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Optional fields are left out rather than sent with placeholder values. A negative
     * booksPerPage or pageNumber omits per_page or page, and a null sortBy or sortOrder omits that
     * sort field.
     */
    @Override
    public VBGetBooksListResponse getStoreEbooksList(String deviceKey,
            String categoryIds, int booksPerPage, int pageNumber,
            String sortBy, String sortOrder) {
        VBGetBooksListResponse obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            // categoryIds is inserted unquoted, the same way searchStoreEbooks sends its "[id]"
            // form for this endpoint; a null value becomes the bare word null.
            _params.add(new BasicNameValuePair("category_ids", ""
                    + categoryIds));
            // Zero is still sent; only values below zero are dropped.
            if (booksPerPage >= 0) {
                _params.add(new BasicNameValuePair("per_page", ""
                        + booksPerPage));
            }
            if (pageNumber >= 0) {
                _params.add(new BasicNameValuePair("page", "" + pageNumber));
            }
            if (sortBy != null) {
                _params.add(new BasicNameValuePair("sort_by", "\"" + sortBy
                        + "\""));
            }
            if (sortOrder != null) {
                _params.add(new BasicNameValuePair("sort_order", "\""
                        + sortOrder + "\""));
            }
            String jResponse = excutePost(baseUrl + "get_store_ebooks_list",
                    _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-store-ebooks-list", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    VBGetBooksListResponse.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Uses the same endpoint as getStoreEbooksList but adds a q search term. The reply is parsed
     * as a plain array of VBBookInfo rather than a VBGetBooksListResponse.
     */
    @Override
    public ArrayList<VBBookInfo> searchStoreEbooks(String deviceKey,
            Integer category, String keywords, int booksPerPage, int pageNumber) {
        ArrayList<VBBookInfo> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            if (category != null) {
                // A category of 12 is sent as [12], a one-element JSON array; a null category
                // omits the field.
                _params.add(new BasicNameValuePair("category_ids", "["
                        + category + "]"));
            }
            // JSONObject.quote escapes quotes and backslashes in typed text, and a null keyword is
            // sent as the quoted string "null".
            _params.add(new BasicNameValuePair("q", JSONObject.quote("" + keywords)));
            _params.add(new BasicNameValuePair("per_page", "" + booksPerPage));
            _params.add(new BasicNameValuePair("page", "" + pageNumber));
            String jResponse = excutePost(baseUrl + "get_store_ebooks_list",
                    _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApisearch-store-ebooks", jResponse);
            }
            obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                    ArrayList.class, VBBookInfo.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Store counterpart of getEbookDetails: it sends the same parameters to a different endpoint
     * and returns the same VBBookDetails type.
     */
    @Override
    public VBBookDetails getStoreEbookDetails(String deviceKey, int bookId) {
        VBBookDetails obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("ebook_id", "" + bookId));
            String jResponse = excutePost(baseUrl + "get_store_ebook_details",
                    _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-store-ebook-details", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    VBBookDetails.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Registers a public key for the device. The key text is wrapped in quote marks without
     * escaping.
     */
    @Override
    public CommonJsonResponse sendPublicKey(String deviceKey, String pubKey) {
        CommonJsonResponse obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("public_key", "\"" + pubKey
                    + "\""));
            String jResponse = excutePost(baseUrl + "add_key", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApisend-public-key", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    CommonJsonResponse.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Returns -1 when the request, the not_connect check or parsing fails; otherwise it returns
     * the reply's top-level integer code. A code of 1 is refined: a true connected flag gives 11
     * and a false one gives 10. Any other code is returned unchanged.
     */
    @Override
    public int registerDevice(String deviceKey, String deviceName,
            String deviceModel, String deviceOS, String deviceOSVer) {
        int code;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            // The four device descriptors are wrapped in quote marks but not escaped, and a null
            // one is sent as the quoted text "null".
            _params.add(new BasicNameValuePair("device_name", "\"" + deviceName
                    + "\""));
            _params.add(new BasicNameValuePair("device_model", "\""
                    + deviceModel + "\""));
            _params.add(new BasicNameValuePair("device_os", "\"" + deviceOS
                    + "\""));
            _params.add(new BasicNameValuePair("device_os_ver", "\""
                    + deviceOSVer + "\""));
            String jResponse = excutePost(baseUrl + "register_device", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiregister-device", jResponse);
            }
            // A not_connect error text is turned into an exception, so it ends as -1 instead of
            // being parsed.
            if (jResponse
                    .contains(mContext.getResources().getString(
                            R.string.not_connect))) {
                throw new ConnectTimeoutException();
            }
            // If the parser returns null, unboxing into the int code throws NullPointerException,
            // and the catch turns that into -1.
            code = HotdealJsonParser.getSingleJsonObjectByMapper(jResponse,
                    Integer.class);
            if (code == 1) {
                // check if this device connected to another
                Boolean connected = HotdealJsonParser
                        .getSingleJsonObjectByMapper(jResponse, Boolean.class,
                                "connected");
                // connected is unboxed by the if, so a null from the parser also ends as -1
                // through the catch.
                if (connected) {
                    code = 11;
                } else {
                    code = 10;
                }

            }
        } catch (Exception e) {
            // could not connect
            code = -1;
        }
        return code;
    }

    /**
     * A signed call that posts only ebook_id. The reply maps to CommonJsonResponse, and null
     * stands for any failure.
     */
    @Override
    public CommonJsonResponse addToLibrary(String deviceKey, int bookId) {
        CommonJsonResponse obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("ebook_id", "" + bookId));
            String jResponse = excutePost(baseUrl + "add_to_library", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiadd_to_library", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    CommonJsonResponse.class);
        } catch (Exception e) {
        }
        return obj;
    }

    @Override
    public UserProfile getProfileDetailsLoader(String deviceKey, int userId) {
        UserProfile obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            // A userId of -1 sends no user_id field at all.
            if (userId != -1) {
                _params.add(new BasicNameValuePair("user_id", "" + userId));
            }
            String jResponse = excutePost(baseUrl + "get_profile", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-use-profile-details", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    UserProfile.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Only the name goes through JSONObject.quote. Birthday, gender, email and phone are wrapped
     * in plain quote marks, so a null one is sent as the quoted text "null".
     */
    @Override
    public CommonJsonResponse updateUserProfile(String deviceKey,
            String fullname, String birthday, String gender, String email,
            String phone) {
        CommonJsonResponse obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("name", JSONObject.quote("" + fullname)));
            _params.add(new BasicNameValuePair("birthday", "\"" + birthday
                    + "\""));
            _params.add(new BasicNameValuePair("gender", "\"" + gender + "\""));
            // The email argument is sent under the key email2, not email.
            _params.add(new BasicNameValuePair("email2", "\"" + email + "\""));
            _params.add(new BasicNameValuePair("phone", "\"" + phone + "\""));
            String jResponse = excutePost(baseUrl + "update_profile", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiupdate-profile", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    CommonJsonResponse.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Posts to the same update_profile endpoint as updateUserProfile, but with only an image
     * field. That field holds the caller's Base64 text in quote marks, and the whole image travels
     * in the form body.
     */
    @Override
    public CommonJsonResponse updateUserPhoto(String deviceKey,
            String fileBase64) {
        CommonJsonResponse obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("image", "\"" + fileBase64
                    + "\""));
            String jResponse = excutePost(baseUrl + "update_profile", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiupdate-profile-photo", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    CommonJsonResponse.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * follow_id is the target user, and unfollow is sent as a bare true or false, so the same call
     * both follows and unfollows.
     */
    @Override
    public CommonJsonResponse followUser(String deviceKey, int userId,
            boolean unfollow, String name) {
        CommonJsonResponse obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("follow_id", "" + userId));
            _params.add(new BasicNameValuePair("unfollow", "" + unfollow));

            // When following, an analytics event with the target id and name is recorded before
            // the request, so it is recorded even if the request later fails. If building or
            // tracking the event throws, the catch skips the request and returns null.
            if (!unfollow) {
                JSONObject props = new JSONObject();
                props.put("Follow ID", userId);
                props.put("Follow Name", name);
                SkyApplication.mixpanel.track("Follow", props);
            }
            String jResponse = excutePost(baseUrl + "follow", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApifollow", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    CommonJsonResponse.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * isFollowings picks the endpoint. Both branches send the same parameters and parse the same
     * UserProfile array, and a userId of -1 omits user_id.
     */
    @Override
    public ArrayList<UserProfile> getFollowingsFollowers(String deviceKey,
            boolean isFollowings, int userId) {
        ArrayList<UserProfile> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            if (userId != -1) {
                _params.add(new BasicNameValuePair("user_id", "" + userId));
            }
            String jResponse;
            if (isFollowings) {
                jResponse = excutePost(baseUrl + "get_followings", _params);
                if (Constants.ENABLE_LOGGING) {
                    Log.d("HotdealApiget_followings", jResponse);
                }
                obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                        ArrayList.class, UserProfile.class);
            } else {
                jResponse = excutePost(baseUrl + "get_followers", _params);
                if (Constants.ENABLE_LOGGING) {
                    Log.d("HotdealApiget_followers", jResponse);
                }
                obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                        ArrayList.class, UserProfile.class);
            }

        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Parses with searchFriendJsonArrayObjectByMapper rather than the plain array mapper used by
     * the other UserProfile list calls. getSuggestFriends parses the same way.
     */
    @Override
    public ArrayList<UserProfile> getFacebookFriends(String deviceKey) {
        ArrayList<UserProfile> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            String jResponse = excutePost(baseUrl + "find_friends", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApifind-friends", jResponse);
            }
            obj = HotdealJsonParser.searchFriendJsonArrayObjectByMapper(
                    jResponse, ArrayList.class, UserProfile.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * A signed call with no other fields, parsed the same way as getFacebookFriends.
     */
    @Override
    public ArrayList<UserProfile> getSuggestFriends(String deviceKey) {
        ArrayList<UserProfile> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            String jResponse = excutePost(baseUrl + "friends_suggestion",
                    _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApifriends-suggestion", jResponse);
            }
            obj = HotdealJsonParser.searchFriendJsonArrayObjectByMapper(
                    jResponse, ArrayList.class, UserProfile.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Two modes share one endpoint. With isViewNotification true it sends notifications=true; with
     * false it asks for grouped read activities through the quoted group and verb values. Paging
     * fields are sent in both modes.
     */
    @Override
    public ArrayList<UserActivityData> getActivities(String deviceKey,
            int booksPerPage, int pageNumber, boolean isViewNotification) {
        ArrayList<UserActivityData> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            if (isViewNotification) {
                _params.add(new BasicNameValuePair("notifications", "true"));
            } else {
                _params.add(new BasicNameValuePair("group",
                        "\"subject_object\""));
                _params.add(new BasicNameValuePair("verb", "\"read\""));
            }
            _params.add(new BasicNameValuePair("per_page", "" + booksPerPage));
            _params.add(new BasicNameValuePair("page", "" + pageNumber));
            String jResponse = excutePost(baseUrl + "get_activities", _params);
            // The mode picks which cache file, get_activities or get_notifications, is read or
            // overwritten, so notification replies and activity replies never replace each other.
            // Otherwise the swap follows getStoreHomeContent.
            if (!isViewNotification) {
                if (isShowingDialog) {
                    jResponse = getJsonCacheString("get_activities");
                    isShowingDialog = false;
                } else {
                    writeJsonCache("get_activities", jResponse);
                }
            } else {
                if (isShowingDialog) {
                    jResponse = getJsonCacheString("get_notifications");
                    isShowingDialog = false;
                } else {
                    writeJsonCache("get_notifications", jResponse);
                }
            }
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-friends-activities", jResponse);
            }

            obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                    ArrayList.class, UserActivityData.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Paged activities from a separate endpoint, with no mode fields, cached under
     * get_activities_v2.
     */
    @Override
    public ArrayList<UserActivityData> getActivitiesV2(String deviceKey,
            int booksPerPage, int pageNumber) {
        ArrayList<UserActivityData> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("per_page", "" + booksPerPage));
            _params.add(new BasicNameValuePair("page", "" + pageNumber));
            String jResponse = excutePost(baseUrl + "get_activities_v2", _params);

            if (isShowingDialog) {
                jResponse = getJsonCacheString("get_activities_v2");
                isShowingDialog = false;
            } else {
                writeJsonCache("get_activities_v2", jResponse);
            }

            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-friends-activities-v2", jResponse);
            }

            obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                    ArrayList.class, UserActivityData.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Makes no request. It reads the cached get_activities reply and extracts its top-level
     * integer code, returning -1 when no cache file is found.
     */
    @Override
    public int getActivitiesErrorCode() {
        int code = -1;
        String json = getJsonCacheString("get_activities");
        if (json == null) {
            return -1;
        } else {
            code = HotdealJsonParser.getSingleJsonObjectByMapper(json,
                    Integer.class);
        }
        return code;
    }

    /**
     * A signed call with no other fields; the reply is parsed as a list of SubscriptionPackage.
     */
    @Override
    public ArrayList<SubscriptionPackage> getSubPackages(String deviceKey) {
        ArrayList<SubscriptionPackage> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            String jResponse = excutePost(baseUrl
                    + "get_subscription_packages", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-subscription-packages", jResponse);
            }
            obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                    ArrayList.class, SubscriptionPackage.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * A signed call to get_payments; the reply is parsed as a list of PaymentMethodType.
     */
    @Override
    public ArrayList<PaymentMethodType> getPaymentMethods(String deviceKey) {
        ArrayList<PaymentMethodType> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            String jResponse = excutePost(baseUrl + "get_payments", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-payment-methods", jResponse);
            }
            obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                    ArrayList.class, PaymentMethodType.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Every card argument is optional, and a null one omits its field, so one method can send a
     * saved card id or new card details. cardTypeId goes out as bank_id and paymentType as
     * payment_method. package_id is always sent as a bare number.
     */
    @Override
    public TransactionResult purchaseSubscription(String deviceKey,
            int packageId, String cardTypeId, String cardId, String cardNo,
            String cardName, String cardMonth, String cardYear,
            String cardType, String authMethod, String paymentType) {
        TransactionResult obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("package_id", "" + packageId));
            if (cardTypeId != null) {
                _params.add(new BasicNameValuePair("bank_id", "\"" + cardTypeId
                        + "\""));
            }
            if (cardId != null) {
                _params.add(new BasicNameValuePair("card_id", "\"" + cardId
                        + "\""));
            }
            if (cardNo != null) {
                _params.add(new BasicNameValuePair("card_no", "\"" + cardNo
                        + "\""));
            }
            if (cardName != null) {
                _params.add(new BasicNameValuePair("card_name", "\"" + cardName
                        + "\""));
            }
            if (cardMonth != null) {
                _params.add(new BasicNameValuePair("card_month", "\""
                        + cardMonth + "\""));
            }
            if (cardYear != null) {
                // card_year is parsed and zero-padded to at least two digits: "5" becomes "05" and
                // "123" stays "123". Text that is not an integer throws NumberFormatException, and
                // the catch returns null before any request is made.
                _params.add(new BasicNameValuePair("card_year", "\""
                        + String.format("%02d", Integer.valueOf(cardYear))
                        + "\""));
            }
            if (cardType != null) {
                _params.add(new BasicNameValuePair("card_type", "\"" + cardType
                        + "\""));
            }
            if (authMethod != null) {
                _params.add(new BasicNameValuePair("auth_method", "\""
                        + authMethod + "\""));
            }
            if (paymentType != null) {
                _params.add(new BasicNameValuePair("payment_method", "\""
                        + paymentType + "\""));
            }
            String jResponse = excutePost(baseUrl + "purchase_subscription",
                    _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApipurchase-subscription", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    TransactionResult.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Sends a transaction reference and a one-time password to the purchase_subscription_2
     * endpoint, both in plain quote marks, and maps the reply to TransactionResult. Any failure
     * gives null.
     */
    @Override
    public TransactionResult purchaseByOnePay(String deviceKey,
            String transactionRef, String otp) {
        TransactionResult result = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("transaction_ref", "\""
                    + transactionRef + "\""));
            _params.add(new BasicNameValuePair("otp", "\"" + otp + "\""));
            String jResponse = excutePost(baseUrl
                    + "purchase_subscription_2", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApipurchase-subscription-2", jResponse);
            }
            result = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    TransactionResult.class);

        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * POSTs to a complete URL supplied by the caller rather than one built from baseUrl. No body
     * is sent because params is null, and no device id or signature is added.
     */
    @Override
    public TransactionResult purchaseConfirm(String url) {
        TransactionResult obj = null;
        try {
            String jResponse = excutePost(url, null);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApipayment-return", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    TransactionResult.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Forwards a store purchase receipt. store is a fixed quoted name, and the package name,
     * product id and purchase token are quoted as given. These field names are capitalised, unlike
     * the snake_case used elsewhere.
     */
    @Override
    public TransactionResult purchaseInApp(String deviceKey,
            String packageName, String productId, String purchaseToken) {
        TransactionResult obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("store", "\"GooglePlay\""));
            _params.add(new BasicNameValuePair("PackageName", "\"" + packageName
                    + "\""));
            _params.add(new BasicNameValuePair("ProductId", "\"" + productId
                    + "\""));
            _params.add(new BasicNameValuePair("PurchaseToken", "\""
                    + purchaseToken + "\""));
            String jResponse = excutePost(baseUrl + "purchase_inapp", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApipurchase-in-app", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    TransactionResult.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * giftcode is wrapped in quote marks without escaping; the reply maps to TransactionResult.
     */
    @Override
    public TransactionResult redeemCode(String deviceKey, String giftcode) {
        TransactionResult obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("giftcode", "\"" + giftcode
                    + "\""));
            String jResponse = excutePost(baseUrl + "redeem_code", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiredeem-code", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    TransactionResult.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * A signed call with no other fields; the reply is parsed as a list of BankType.
     */
    @Override
    public ArrayList<BankType> getBanks(String deviceKey) {
        ArrayList<BankType> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            String jResponse = excutePost(baseUrl + "get_banks", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-banks", jResponse);
            }
            obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                    ArrayList.class, BankType.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * A signed call with no other fields; the reply is parsed as a list of BankCard.
     */
    @Override
    public ArrayList<BankCard> getCards(String deviceKey) {
        ArrayList<BankCard> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            String jResponse = excutePost(baseUrl + "get_cards", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-cards", jResponse);
            }
            obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                    ArrayList.class, BankCard.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Posts to user_info and maps the whole reply onto UserProfile.
     */
    @Override
    public UserProfile getSubscriptionExpDate(String deviceKey) {
        UserProfile obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            String jResponse = excutePost(baseUrl + "user_info", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiuser-info", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    UserProfile.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Same request shape as getSubscriptionExpDate, sent to get_statuses instead, and also mapped
     * onto UserProfile.
     */
    @Override
    public UserProfile getStatus(String deviceKey) {
        UserProfile obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            String jResponse = excutePost(baseUrl + "get_statuses", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-statuses", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    UserProfile.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Reads a whole file from SkySetting.getStorageDirectory() + "/" + filename. The \A delimiter
     * matches only at the start of input, so next() returns everything. The result is null when
     * the file is missing or cannot be opened.
     */
    private String getJsonCacheString(String filename) {
        String result = null;
        String FilePath = SkySetting.getStorageDirectory() + "/" + filename;
        File file = new File(FilePath);
        if (file.exists()) {
            // An existing but empty file makes next() throw NoSuchElementException, which is not
            // caught here and passes to the caller's catch.
            try (Scanner scanner = new Scanner(file)) {
                result = scanner.useDelimiter("\\A").next();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    /**
     * Writes data to mContext.getFilesDir()/filename, replacing any earlier contents, using
     * PrintWriter's default charset. A null data prints the text "null". IO errors are printed and
     * ignored, so a failed cache write never changes the API result.
     */
    private void writeJsonCache(String filename, String data) {
        try {
            PrintWriter out = new PrintWriter(
                    new File(mContext.getFilesDir(), filename));
            out.print(data);
            out.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns the reply's top-level integer code, or -1 when the request, the parse or the
     * unboxing of a null code fails. No not_connect check comes first, so an error text goes
     * straight to the parser.
     */
    @Override
    public int read(String deviceKey, int bookId) {
        int code;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("ebook_id", "" + bookId));
            String jResponse = excutePost(baseUrl + "read", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiread", jResponse);
            }
            code = HotdealJsonParser.getSingleJsonObjectByMapper(jResponse,
                    Integer.class);

        } catch (Exception e) {
            // could not connect
            code = -1;
        }
        return code;
    }

    /**
     * Same shape and result rules as read, posted to the like endpoint with ebook_id as a bare
     * number.
     */
    @Override
    public int like(String deviceKey, int bookId) {
        int code;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("ebook_id", "" + bookId));
            String jResponse = excutePost(baseUrl + "like", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApilike", jResponse);
            }
            code = HotdealJsonParser.getSingleJsonObjectByMapper(jResponse,
                    Integer.class);

        } catch (Exception e) {
            // could not connect
            code = -1;
        }
        return code;
    }

    /**
     * Signed variant of signIn that sends the caller's device key instead of a fixed one, with
     * both credentials escaped by JSONObject.quote. It has no not_connect check, so an error text
     * reaches the parser, and a parse failure yields null.
     */
    @Override
    public AuthResponseObject login(String deviceKey, String username,
            String password) {
        AuthResponseObject obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("username", JSONObject.quote("" + username)));
            _params.add(new BasicNameValuePair("password", JSONObject.quote("" + password)));
            String jResponse = excutePost(baseUrl + "login", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApilogin", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    AuthResponseObject.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Logs in through an external identity: identify_id carries the caller's user id in plain
     * quote marks, and identify_type is the fixed word facebook. A not_connect reply is turned
     * into an exception like in signIn.
     */
    @Override
    public AuthResponseObject loginFacebook(String deviceKey, String fbuserID) {
        AuthResponseObject obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("identify_id", "\"" + fbuserID
                    + "\""));
            _params.add(new BasicNameValuePair("identify_type", "\"facebook\""));
            String jResponse = excutePost(baseUrl + "login", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApilogin", jResponse);
            }
            if (jResponse
                    .contains(mContext.getResources().getString(
                            R.string.not_connect))) {
                throw new ConnectTimeoutException();
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    AuthResponseObject.class);
        } catch (Exception e) {
            // This debug line is written whether or not ENABLE_LOGGING is on, and the null return
            // happens inside the catch.
            Log.d("HotdealApilogin", "EXCEPTION");
            return null;
        }
        return obj;
    }

    /**
     * Returns -1 on a not_connect reply or any exception, otherwise the server's integer code.
     */
    @Override
    public int logout(String deviceKey) {
        int code;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            String jResponse = excutePost(baseUrl + "logout", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApilogout", jResponse);
            }
            if (jResponse
                    .contains(mContext.getResources().getString(
                            R.string.not_connect))) {
                throw new ConnectTimeoutException();
            }
            code = HotdealJsonParser.getSingleJsonObjectByMapper(jResponse,
                    Integer.class);
            // clear the cached profile once the user is logged out
            if (code == 1) {
                // An empty string is written rather than the file deleted, so the file still
                // exists afterwards with no content.
                writeJsonCache("get_profile_", "");
            }
        } catch (Exception e) {
            // could not connect
            code = -1;
        }
        return code;
    }

    /**
     * object_type is the fixed quoted word ebook and object_id is the bare book id. updateRating
     * sends the same pair.
     */
    @Override
    public UserRating getRating(String deviceKey, int bookId) {
        UserRating obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("object_id", "" + bookId));
            _params.add(new BasicNameValuePair("object_type", "\"ebook\""));
            String jResponse = excutePost(baseUrl + "get_ratings", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-ratings", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    UserRating.class);
        } catch (Exception e) {
        }
        return obj;
    }

    @Override
    public UserRating updateRating(String deviceKey, int bookId, float rating,
            String comment) {
        UserRating obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("object_id", "" + bookId));
            _params.add(new BasicNameValuePair("object_type", "\"ebook\""));
            // The float is appended with its default string form, so 4 becomes 4.0 and 3.5 stays
            // 3.5. A null comment leaves out the comment field, while a present one is escaped
            // with JSONObject.quote.
            _params.add(new BasicNameValuePair("rating", "" + rating));
            if (comment != null) {
                _params.add(new BasicNameValuePair("comment", JSONObject.quote(comment)));
            }
            String jResponse = excutePost(baseUrl + "update_rating", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiupdate-rating", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    UserRating.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Sends the new push registration token as device_token in quote marks. Returns the reply's
     * integer code, or -1 on any failure, including a null code.
     */
    @Override
    public int updateGcmRegId(String deviceKey, String newGcmRegId) {
        int code;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("device_token", "\""
                    + newGcmRegId + "\""));
            String jResponse = excutePost(baseUrl + "update_device_token",
                    _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiupdate-gcm-reg-id", jResponse);
            }
            code = HotdealJsonParser.getSingleJsonObjectByMapper(jResponse,
                    Integer.class);
        } catch (Exception e) {
            // could not connect
            code = -1;
        }
        return code;
    }

    /**
     * Builds the body from JSON member fragments instead of a NameValuePair list, with Jackson's
     * ObjectMapper serializing the whole CloudSetting under settings.
     */
    @Override
    public CloudSetting updateCloudSetting(String deviceKey,
            CloudSetting setting) {
        CloudSetting result = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            long ts = getServerTimestamp();
            String jResponse = excutePostJsonParams(baseUrl
                    + "update_settings", "\"device_id\":\"" + deviceKey + "\"",
                    "\"ts\":" + ts,
                    "\"sign\":\""
                            + HotdealUtils.computeApiSign(deviceKey, ts) + "\"",
                    "\"settings\":" + mapper.writeValueAsString(setting));
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiupdate-settings", jResponse);
            }
            // The returned object is read from the reply's settings member, not taken from the
            // argument.
            result = HotdealJsonParser.getSingleJsonObjectByMapper(jResponse,
                    CloudSetting.class, "settings");
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * A signed call with no other fields; only the settings member of the reply is mapped to
     * CloudSetting.
     */
    @Override
    public CloudSetting getCloudSetting(String deviceKey) {
        CloudSetting obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            String jResponse = excutePost(baseUrl + "get_settings", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-settings", jResponse);
            }
            obj = HotdealJsonParser.getSingleJsonObjectByMapper(jResponse,
                    CloudSetting.class, "settings");
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Recommendations for one book. The catch sets obj to null explicitly, which gives the same
     * null-on-failure result as the other list methods.
     */
    @Override
    public ArrayList<VBBookInfo> getRecommendedBooks(String deviceKey,
            int bookId) {
        ArrayList<VBBookInfo> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("ebook_id", "" + bookId));
            String jResponse = excutePost(baseUrl
                    + "get_recommended_ebooks", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-recommended-books", jResponse);
            }
            obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                    ArrayList.class, VBBookInfo.class);
        } catch (Exception e) {
            obj = null;
        }
        return obj;
    }

    @Override
    public VBBookReadingInfo updateReadingInfo(String deviceKey, int bookId,
            String lastSync, String status, String type, VBHighlight data,
            Double readingDone) {
        VBBookReadingInfo result = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            long ts = getServerTimestamp();
            // data holds readingDone when it is non-null; otherwise it holds the highlight
            // serialized by Jackson. last_sync is inserted unquoted (a null one as null), while
            // action and type are quoted and become "" when null.
            String jResponse = excutePostJsonParams(baseUrl
                    + "update_book_reading", "\"device_id\":\"" + deviceKey
                    + "\"", "\"ts\":" + ts,
                    "\"sign\":\""
                            + HotdealUtils.computeApiSign(deviceKey, ts) + "\"",
                    "\"ebook_id\":" + bookId, "\"last_sync\":" + lastSync,
                    "\"action\":\"" + (status == null ? "" : status) + "\"",
                    "\"type\":\"" + (type == null ? "" : type) + "\"",
                    "\"data\":"
                            + (readingDone == null ? mapper
                                    .writeValueAsString(data) : String
                                    .valueOf(readingDone)));
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiupdate-book-reading-info", jResponse);
            }
            // The whole reply, not one member of it, maps onto VBBookReadingInfo, unlike the
            // settings calls that read only settings.
            result = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    VBBookReadingInfo.class);
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public VBBookReadingInfo getReadingInfo(String deviceKey, int bookId,
            String lastSync) {
        VBBookReadingInfo obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("ebook_id", "" + bookId));
            // lastSync is inserted unquoted, the same way updateReadingInfo sends last_sync; a
            // null argument becomes the bare word null.
            _params.add(new BasicNameValuePair("last_sync", "" + lastSync));
            String jResponse = excutePost(baseUrl + "sync_book_reading",
                    _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-book-reading-info", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    VBBookReadingInfo.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Sends only device_id and app_version, with no ts or sign; the version text is wrapped in
     * quote marks.
     */
    @Override
    public CommonJsonResponse getAppInfo(String deviceKey, String currentVer) {
        CommonJsonResponse obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            _params.add(new BasicNameValuePair("app_version", "\"" + currentVer
                    + "\""));
            String jResponse = excutePost(baseUrl + "get_app_info", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-app-info", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    CommonJsonResponse.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Current time in whole seconds, shifted by SkyApplication.sDiff. For example, a
     * currentTimeMillis of 1000000123456 gives 1000000123, and an sDiff of 5 makes it 1000000128.
     * Integer division drops the milliseconds before the offset is added.
     */
    private static long getServerTimestamp() {
        long ts = System.currentTimeMillis() / 1000 + SkyApplication.sDiff;
        return ts;
    }

    /**
     * Handler that runs on the looper passed in by showMessage. The message's what value chooses
     * between a long toast and the error dialog.
     */
    private final class UIHandler extends Handler {
        public static final int DISPLAY_UI_TOAST = 0;
        public static final int DISPLAY_UI_DIALOG = 1;

        public UIHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // handleUIRequest posts only DISPLAY_UI_DIALOG; the toast case shows msg.obj with
                // Toast.LENGTH_LONG.
                case DISPLAY_UI_TOAST:
                    Toast t = Toast.makeText(mContext, (String) msg.obj,
                            Toast.LENGTH_LONG);
                    t.show();
                    break;
                case DISPLAY_UI_DIALOG:
                    showErrorDialog(msg);
                    break;
                default:
                    break;
            }
        }

        /**
         * Inflates network_error_dialog, puts the message into textView2 and wires imageButton1 to
         * clear isShowingDialog and dismiss the dialog. If anything throws while building or
         * showing it, the flag is cleared at once so a later error can raise a new dialog.
         */
        public void showErrorDialog(Message msg) {
            try {
                LayoutInflater li = LayoutInflater.from(mContext);
                final View mainRelativeLayout = li.inflate(
                        R.layout.network_error_dialog, null);
                Button mYesButton = (Button) mainRelativeLayout
                        .findViewById(R.id.imageButton1);
                TextView message = (TextView) mainRelativeLayout
                        .findViewById(R.id.textView2);
                message.setText((String) msg.obj);
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                final AlertDialog alertDialog = alert.create();
                // Zero padding on all four sides lets the custom layout fill the dialog frame.
                alertDialog.setView(mainRelativeLayout, 0, 0, 0, 0);
                mYesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isShowingDialog = false;
                        alertDialog.dismiss();
                    }
                });
                // The dialog cannot be cancelled by back or an outside touch, so once it is shown
                // the button is the only way here to clear the flag.
                alertDialog.setCancelable(false);
                alertDialog.show();
            } catch (Exception e) {
                isShowingDialog = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a text selection: the chapter index and the start and end index/offset pairs as bare
     * numbers, plus the selected text escaped with JSONObject.quote (null becomes "null").
     */
    @Override
    public CommonJsonResponse shareBookContent(String deviceKey, int bookId,
            int chapterIndex, int startIndex, int startOffset, int endIndex,
            int endOffset, String text) {
        CommonJsonResponse obj = null;
        try {
            // ts is read before the list is built, but it still feeds both the ts field and the
            // signature, as in the other signed calls.
            long ts = getServerTimestamp();
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("ebook_id", "" + bookId));
            _params.add(new BasicNameValuePair("ChapterIndex", "" + chapterIndex));
            _params.add(new BasicNameValuePair("StartIndex", "" + startIndex));
            _params.add(new BasicNameValuePair("StartOffset", "" + startOffset));
            _params.add(new BasicNameValuePair("EndIndex", "" + endIndex));
            _params.add(new BasicNameValuePair("EndOffset", "" + endOffset));
            _params.add(new BasicNameValuePair("Text", JSONObject.quote("" + text)));

            String jResponse = excutePost(baseUrl + "share_book_content",
                    _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApishare-book-content", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    CommonJsonResponse.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Paged reviews for one book; here booksPerPage is the page size for reviews, sent as
     * per_page.
     */
    @Override
    public ArrayList<UserReview> getReviews(String deviceKey, int bookId,
            int booksPerPage, int pageNumber) {
        ArrayList<UserReview> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("ebook_id", "" + bookId));
            _params.add(new BasicNameValuePair("per_page", "" + booksPerPage));
            _params.add(new BasicNameValuePair("page", "" + pageNumber));
            String jResponse = excutePost(baseUrl + "get_reviews", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-reviews", jResponse);
            }
            obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                    ArrayList.class, UserReview.class);
        } catch (Exception e) {
        }
        return obj;
    }

    @Override
    public CommonJsonResponse likeReview(String deviceKey, int id, boolean like) {
        CommonJsonResponse obj = null;
        try {
            long ts = getServerTimestamp();
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("comment_id", "" + id));
            // comment_id takes the review id and is_like the bare boolean, so the same call both
            // likes and unlikes a review.
            _params.add(new BasicNameValuePair("is_like", "" + like));

            String jResponse = excutePost(baseUrl + "like_review", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApilike-review", jResponse);
            }
            obj = HotdealJsonParser.getJsonObjectByMapper(jResponse,
                    CommonJsonResponse.class);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Paged users linked to one store book, read from get_store_ebook_users and parsed as
     * UserProfile items.
     */
    @Override
    public ArrayList<UserProfile> getUserList(String deviceKey, int bookId,
            int booksPerPage, int pageNumber) {
        ArrayList<UserProfile> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            _params.add(new BasicNameValuePair("ebook_id", "" + bookId));
            _params.add(new BasicNameValuePair("per_page", "" + booksPerPage));
            _params.add(new BasicNameValuePair("page", "" + pageNumber));
            String jResponse = excutePost(baseUrl + "get_store_ebook_users",
                    _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-store-ebook-users", jResponse);
            }
            obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                    ArrayList.class, UserProfile.class);
        } catch (Exception e) {
        }
        return obj;
    }

    @Override
    public ArrayList<VBBookInfo> getFavoriteBooks(String deviceKey, int userId,
            int booksPerPage, int pageNumber) {
        ArrayList<VBBookInfo> obj = null;
        try {
            List<NameValuePair> _params = new ArrayList<NameValuePair>();
            _params.add(new BasicNameValuePair("device_id", "\"" + deviceKey
                    + "\""));
            long ts = getServerTimestamp();
            _params.add(new BasicNameValuePair("ts", "" + ts));
            _params.add(new BasicNameValuePair("sign", "\""
                    + HotdealUtils.computeApiSign(deviceKey, ts) + "\""));
            // Unlike the profile and follow calls, user_id is always sent here, even when userId
            // is -1.
            _params.add(new BasicNameValuePair("user_id", "" + userId));
            _params.add(new BasicNameValuePair("per_page", "" + booksPerPage));
            _params.add(new BasicNameValuePair("page", "" + pageNumber));
            String jResponse = excutePost(baseUrl
                    + "get_user_favorite_ebooks", _params);
            if (Constants.ENABLE_LOGGING) {
                Log.d("HotdealApiget-user-favorite-ebooks", jResponse);
            }

            obj = HotdealJsonParser.getJsonArrayObjectByMapper(jResponse,
                    ArrayList.class, VBBookInfo.class);
        } catch (Exception e) {
        }
        return obj;
    }

}
