/*
 * Static helpers for an Android app: drawing borders and text onto bitmaps, loading remote images
 * through the loader and options held on BaseActivity, formatting prices, durations and relative
 * times, and handling hashes and keys. The key helpers form a round trip: generateRsaPrivateKey
 * makes a key, aesEncryptKeyBase64 wraps its encoded bytes under a passphrase-derived AES key, and
 * recoverRsaPrivateKey unwraps them with the same passphrase. The time helpers read the device
 * clock through android.text.format.Time and shift server timestamps by the device zone offset
 * before comparing.
 */
package vn.obvato.android.utils;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import app.reader.DisplayUtils;

import codec.HexUtils;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Spinner;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.syrevan.epubtest.BaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import vn.obvato.android.R;

public abstract class CommonUtils {

    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    private static int dpToPx(Context context, float dp) {
        return DisplayUtils.dpToPx(context, dp);
    }

    /**
     * Draws only an outline: a stroked rectangle whose corners CornerPathEffect rounds with the
     * given radius, wrapped in a one-layer LayerDrawable so that it can be inset.
     */
    public static Drawable createBorderDrawable(float stroke, int radius, int color) {
        ShapeDrawable border = new ShapeDrawable(new RectShape());
        border.getPaint().setColor(color);
        border.getPaint().setStyle(Paint.Style.STROKE);
        border.getPaint().setAntiAlias(true);
        border.getPaint().setStrokeWidth(stroke);
        border.getPaint().setPathEffect(new CornerPathEffect(radius));
        Drawable[] list = {border};
        LayerDrawable borderDrawable = new LayerDrawable(list);
        // A stroke is centred on the shape's edge, so half of it would fall outside the bounds;
        // insetting by half the width keeps it visible. Stroke 4 gives inset 2, and stroke 3
        // truncates to 1.
        int offset = (int) (stroke / 2);
        borderDrawable.setLayerInset(0, offset, offset, offset, offset);
        return borderDrawable;
    }

    /**
     * Acts on the window that holds the given view; the context only supplies the input method
     * service.
     */
    public static void hideKeyboard(final View activityRootView, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activityRootView.getWindowToken(), 0);
    }

    /**
     * The element text is the hex form of value.toByteArray(), which is big-endian two's
     * complement. A positive value with its top bit set gains a leading zero byte, so a 1024-bit
     * modulus yields 129 bytes.
     */
    private static void appendXmlElement(StringBuilder xml, String name, BigInteger value) {
        xml.append("\\t<").append(name).append(">").append(bigIntegerToHex(value)).append("</").append(name).append(">\\n");
    }

    /**
     * Parses the server string as yyyy-MM-dd HH:mm:ss in the default zone, then adds the device
     * offset minus the Greenwich offset, which is zero; in a +7 h zone the instant moves 7 hours
     * later. Returns true only when the device clock is not past that shifted time and the client
     * milliseconds, as made by currentTimeMillisString, are not ahead of the device clock. A
     * non-numeric client string throws NumberFormatException.
     */
    public static boolean isTimestampValid(Context context, String serverTimeString, String clientTimeString) {
        TimeZone tz0 = TimeZone.getTimeZone("Greenwich");
        TimeZone tz1 = TimeZone.getTimeZone(Time.getCurrentTimezone());
        Date serverDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            serverDate = sdf.parse(serverTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        Date currentDeviceLocalTimeZoneOnGreenwichTime = new Date();
        currentDeviceLocalTimeZoneOnGreenwichTime.setTime(now.toMillis(true));
        long t1 = tz0.getOffset(serverDate.getTime());
        long t2 = tz1.getOffset(serverDate.getTime());
        long gmtServerTimeValue = serverDate.getTime() - (t1 - t2);
        Date gmtServerDate = new Date(gmtServerTimeValue);
        return (currentDeviceLocalTimeZoneOnGreenwichTime.getTime() - gmtServerDate.getTime()) <= 0 &&
                Long.valueOf(clientTimeString) <= currentDeviceLocalTimeZoneOnGreenwichTime.getTime();
    }

    /**
     * The salt is the MD5 hex of the timestamp's MD5 hex followed by a fixed string. The signature
     * is the MD5 hex of data, decimal timestamp and salt joined in that order, so a verifier must
     * hash the same three parts in the same order.
     */
    public static String signRequest(String data, long timestamp) {
        String salt = md5Hex(md5Hex(String.valueOf(timestamp)) + "SIGNING_SALT_PLACEHOLDER");
        String dataSign = md5Hex(data + timestamp + salt);
        return dataSign;
    }

    /**
     * Draws on a mutable copy, so the passed bitmap is left unchanged; a bitmap with no known
     * config is copied as ARGB_8888. The size is scaled by density, so 14 at density 2.0 gives 28
     * px. Lines wrap at the canvas width less 40 dp and align to the opposite edge. Both start
     * coordinates are unboxed and must not be null.
     */
    public static Bitmap drawTextOnBitmap(Context context, Bitmap resource, String text, int textSize, Integer startPointX, Integer startPointY) {
        float density = context.getResources().getDisplayMetrics().density;
        android.graphics.Bitmap.Config bitmapConfig = resource.getConfig();
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        resource = resource.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(resource);
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(0xFFCCCCCC);
        textPaint.setTextSize((int) (textSize * density));
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
        StaticLayout layout = new StaticLayout(text, textPaint, canvas.getWidth() - dpToPx(context, 40),
                Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, true);
        canvas.save();
        canvas.translate(startPointX, startPointY);
        layout.draw(canvas);
        canvas.restore();
        return resource;
    }

    /**
     * Decodes the resource and draws white text on a mutable copy. Two null start coordinates
     * centre a single line; otherwise both are unboxed, so passing only one null throws
     * NullPointerException.
     */
    public static Bitmap createTextBitmap(Context context, int bitMapId, String text, int textSize, Integer startPointX, Integer startPointY) {
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, bitMapId);
        android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        bitmap = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize((int) (textSize * scale));
        if (startPointX == null && startPointY == null) {
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            // Centres horizontally by the measured width. The baseline is half the height plus one
            // text height: height 200 and text height 30 give (200 + 60) / 2 = 130. Sizes above 40
            // use (200 + 30) / 2 = 115 instead.
            int x = (bitmap.getWidth() - bounds.width()) / 2;
            int y = (bitmap.getHeight() + bounds.height() * 2) / 2;
            canvas.drawText(text, x, (textSize > 40 ? (bitmap.getHeight() + bounds.height()) / 2 : y), paint);
        } else {
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextSize((int) (textSize * scale));
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
            // Lays out at most the first 220 characters with 1.2 line spacing, wraps at the canvas
            // width less 40 dp, and ends with an ellipsis past the 200 dp ellipsize width.
            StaticLayout layout = new StaticLayout(text, 0, text.toCharArray().length > 220 ? 220 : text.toCharArray().length, textPaint, canvas.getWidth() - dpToPx(context, 40), Layout.Alignment.ALIGN_NORMAL, (float)1.2, 0.0f, true, TextUtils.TruncateAt.END, dpToPx(context, 200));
            canvas.save();
            // Centres the block in a 150 dp band below startPointY: if 150 dp is 300 px and the
            // last line ends at 120 px, drawing starts 90 px down.
            canvas.translate(startPointX, startPointY + (dpToPx(context, 150) - layout.getLineBottom(layout.getLineCount() - 1)) / 2 );
            layout.draw(canvas);
            canvas.restore();
        }

        return bitmap;
    }

    private static String bigIntegerToHex(BigInteger input) {
        return HexUtils.toHex(input.toByteArray());
    }

    /**
     * Writes only the modulus and public exponent, so no private component of the key appears in
     * the XML.
     */
    public static String rsaKeyToXml(RSAPrivateCrtKey key) {
        StringBuilder xml = new StringBuilder();
        xml.append("<RSAKeyValue>\\n");
        appendXmlElement(xml, "Modulus", key.getModulus());
        appendXmlElement(xml, "Exponent", key.getPublicExponent());
        xml.append("</RSAKeyValue>");
        return xml.toString();
    }

    /**
     * Hashes the string's bytes in the platform default charset. Masking with 0xFF stops negative
     * bytes from sign-extending, and the padding gives two lowercase digits per byte (0x0A becomes
     * "0a"), 32 characters in all. Returns an empty string only if MD5 is unavailable.
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest md =
                    MessageDigest.getInstance("MD5");
            md.update(message.getBytes());

            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                String h = Integer.toHexString(0xFF & digest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Keeps only the private half of a 1024-bit pair; as an RSAPrivateCrtKey it still carries the
     * modulus and public exponent that rsaKeyToXml reads. Any failure, including a provider
     * returning another key type, is logged and yields null.
     */
    public static RSAPrivateCrtKey generateRsaPrivateKey() {
        RSAPrivateCrtKey privateKey;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(1024);
            KeyPair pair = kpg.genKeyPair();
            privateKey = (RSAPrivateCrtKey) pair.getPrivate();
        } catch (Exception e) {
            privateKey = null;
            Log.e("Exception", "RSA key pair error");
        }
        return privateKey;
    }

    /**
     * Base64-decodes the input with DEFAULT, which accepts line breaks, decrypts it with RSA and
     * PKCS#1 v1.5 padding, and uses the plaintext directly as the AES key. A decryption failure is
     * only logged, and the null bytes then reach SecretKeySpec, which throws
     * IllegalArgumentException.
     */
    public static SecretKey rsaDecryptToSecretKey(Key key, String keyEncryptedBase64) {
        byte[] encryptedKeyBytes = Base64.decode(keyEncryptedBase64, Base64.DEFAULT);
        byte[] aesKeyBytes = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.DECRYPT_MODE, key);
            aesKeyBytes = cipher.doFinal(encryptedKeyBytes);
        } catch (Exception e) {
            Log.e("Acme Utils", "RSA decryption error " + e.getMessage());
        }
        return new SecretKeySpec(aesKeyBytes, "AES");
    }

    /**
     * Returns epoch milliseconds from Time.toMillis(true) as a decimal string. This is the same
     * reading isTimestampValid uses as its current time.
     */
    public static String currentTimeMillisString() {
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        Date currentDeviceLocalTimeZoneOnGreenwichTime = new Date();
        currentDeviceLocalTimeZoneOnGreenwichTime.setTime(time.toMillis(true));
        return String.valueOf(currentDeviceLocalTimeZoneOnGreenwichTime.getTime());
    }

    /**
     * Time counts months from 0, hence the +1. Day and month are not zero-padded, so the fourth
     * day of the third month prints as 4-3 before the year.
     */
    public static String getFormattedDateTime() {
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        return time.format("%H:%M:%S") + ", " + time.monthDay + "-" + (time.month + 1) + "-" + time.year;
    }

    /**
     * The AES key is the first 16 bytes of the SHA-1 of the UTF-8 passphrase. The key's PKCS#8
     * encoding is encrypted with the provider's default AES mode and padding and returned as
     * line-wrapped Base64. recoverRsaPrivateKey repeats this derivation and cipher name, so
     * changing only one side makes stored blobs unrecoverable.
     */
    public static String aesEncryptKeyBase64(RSAPrivateCrtKey sourceKey, String aesPass) {
        SecretKey secretKey = null;
        try {
            byte[] key;
            key = (aesPass).getBytes("UTF-8");
            MessageDigest sha = null;
            sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16); // use only the first 128 bits
            secretKey = new SecretKeySpec(key, "AES");
        } catch (Exception e) {
            Log.e("Acme Utils", "AES secret key spec error");
        }

        byte[] raw = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encrypted = cipher.doFinal(sourceKey.getEncoded());
            raw = encrypted;
        } catch (Exception e) {
            Log.e("Acme Utils", "AES encryption error");
        }

        return Base64.encodeToString(raw, Base64.DEFAULT);
    }

    /**
     * Looks up the string by resource name at run time, so codes -12 and 12 both map to
     * error_code_12. An unknown name gives id 0 and an empty string.
     */
    public static String getErrorMessage(Context context, int code) {
        String errorString = "error_code_" + Math.abs(code);
        int id = context.getResources().getIdentifier(errorString, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * Groups thousands with dots (1234567 becomes 1.234.567) and adds a small superscript đ. The
     * whole line, prefix and postfix included, is parsed as HTML, so markup in them takes effect.
     */
    public static Spanned formatPriceHtml(int price, String prefix, String postfix) {
        String formatted = null;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        DecimalFormat formatter = new DecimalFormat("#,###", symbols);
        formatted = formatter.format(price) + "<sup><small>đ</small></sup>";
        return Html.fromHtml(prefix + " " + formatted + " " + postfix);
    }

    /**
     * Rounds seconds down to a multiple of five, so 137 gives 2 minutes and 15 seconds. Minutes
     * are not capped: 3600 gives 60 minutes.
     */
    public static String formatDuration(Context context, long durationInSeconds) {
        long minutes = (durationInSeconds / 60);
        long seconds = durationInSeconds % 60;
        seconds -= (seconds % 5);
        return minutes + " " + context.getString(R.string.minutes) + " " + seconds + " " + context.getString(R.string.seconds);
    }

    /**
     * Unparsable input is returned unchanged. A parsed timestamp is shifted as in isTimestampValid
     * and compared with the device clock.
     */
    public static String formatRelativeTime(Context context, String timestampString) {
        TimeZone tz0 = TimeZone.getTimeZone("Greenwich");
        TimeZone tz1 = TimeZone.getTimeZone(Time.getCurrentTimezone());
        Date timestamp = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            timestamp = sdf.parse(timestampString);
        } catch (ParseException e) {
            e.printStackTrace();
            return timestampString;
        }
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        Date currentDeviceLocalTimeZoneOnGreenwichTime = new Date();
        currentDeviceLocalTimeZoneOnGreenwichTime.setTime(now.toMillis(true));

        Date answer = new Date();
        long t1 = tz0.getOffset(timestamp.getTime());
        long t2 = tz1.getOffset(timestamp.getTime());
        long answerTime = timestamp.getTime() - (t1 - t2);
        answer.setTime(answerTime);
        long difference = currentDeviceLocalTimeZoneOnGreenwichTime.getTime() - answer.getTime();
        // Checks units from the largest down: a day or more prints the date with a leading space,
        // otherwise whole hours, then whole minutes, by integer division (5,400,000 ms shows 1
        // hour). Anything under a minute, including a negative difference for a future timestamp,
        // shows the less-than-a-minute text.
        if (difference >= 86400000) {
            return (String) DateFormat.format(" dd/MM/yyyy", answer);
        } else if (difference >= 3600000) {
            return String.valueOf((int) (difference / 3600000)) + " " + context.getString(R.string.hours);
        } else if (difference >= 60000) {
            return String.valueOf((int) (difference / 60000)) + " " + context.getString(R.string.minutes_ago);
        } else {
            return context.getString(R.string.less_than_one_minute_ago);
        }
    }

    /**
     * With skipPrefix the first two characters are dropped, so "AB12" gives 12. Non-integer text
     * gives 0, but an item shorter than two characters throws StringIndexOutOfBoundsException and
     * a null selection throws NullPointerException.
     */
    public static Integer parseSpinnerValue(Spinner spinner, boolean skipPrefix) {
        Integer value = 0;
        try {
            if (skipPrefix) {
                value = Integer.parseInt(spinner.getSelectedItem().toString().substring(2));
            } else {
                value = Integer.parseInt(spinner.getSelectedItem().toString());
            }
        } catch (NumberFormatException e) {
            value = 0;
        }
        return value;
    }

    /**
     * Reverses aesEncryptKeyBase64 with the same passphrase-derived 16-byte key and cipher name,
     * then parses the plaintext as PKCS#8. Returns null if decryption or key parsing fails.
     */
    public static Key recoverRsaPrivateKey(String pem, String aesPass) {
        SecretKey secretKey = null;
        try {
            byte[] key;
            key = (aesPass).getBytes("UTF-8");
            MessageDigest sha = null;
            sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16); // use only the first 128 bits
            secretKey = new SecretKeySpec(key, "AES");
        } catch (Exception e) {
            Log.e("Acme Utils", "AES secret key spec error");
        }

        byte[] encryptedBytes = Base64.decode(pem, Base64.DEFAULT);
        byte[] raw = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decrypted = cipher.doFinal(encryptedBytes);
            raw = decrypted;
        } catch (Exception e) {
            Log.e("Acme Utils", "AES decryption error");
            return null;
        }

        byte[] byteArray = raw;
        PrivateKey privateKey = null;
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(byteArray));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            ex.printStackTrace();
            Log.e("Acme Utils", "Recover RSA PrivateKey error: " + ex.getMessage());
        }

        return privateKey;
    }

    /**
     * Config.mode is the constant RELEASE, so the development URL is chosen only if Config
     * changes.
     */
    public static String getBaseUrl(Context context) {
        return Config.mode == Config.Mode.RELEASE ?
                context.getString(R.string.base_url_release) :
                context.getString(R.string.base_url_development);
    }

    /**
     * Uses the same dot grouping as formatPriceHtml but adds no currency mark: 1000 becomes 1.000.
     */
    public static Spanned formatNumber(int number) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        DecimalFormat formatter = new DecimalFormat("#,###", symbols);
        return Html.fromHtml(formatter.format(number));
    }

    /**
     * readLine drops line terminators and the lines are joined with nothing between them, so lines
     * "a" and "b" read as "ab". An IOException stops reading and returns what was read so far.
     * Closing the reader in finally also closes the stream.
     */
    public static String readStream(InputStream stream) {
        StringBuilder content = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) content.append(line);
        } catch(IOException e){
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) { e.printStackTrace(); }
            }
        }
        return content.toString();
    }

    /**
     * NO_WRAP produces one line with no newlines, unlike the wrapping DEFAULT flag used in
     * aesEncryptKeyBase64.
     */
    public static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Starts an asynchronous load with the shared loader and BaseActivity.displayOptions. The
     * listener ignores every event, so only exceptions thrown while starting the request are
     * logged.
     */
    public static void loadImage(Context context, final ImageView view, String imageUrl) {
        try {
            BaseActivity.imageLoader.displayImage(imageUrl, view, BaseActivity.displayOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {}

                @Override
                public void onLoadingStarted(String s, View view) {}

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {}

                @Override
                public void onLoadingCancelled(String s, View view) {}
            });
        } catch (Exception e) {
            Log.e("AcmeUtils", "load image " + imageUrl + " error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds new options on each call, caching in memory and on disk and stretching the image to
     * fill the view exactly.
     */
    public static void loadImageStretched(Context context, final ImageView view, String imageUrl) {
        try {
            DisplayImageOptions stretchedDisplayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .build();
            BaseActivity.imageLoader.displayImage(imageUrl, view, stretchedDisplayOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {}

                @Override
                public void onLoadingStarted(String s, View view) {}

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {}

                @Override
                public void onLoadingCancelled(String s, View view) {}
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a RoundedBitmapDisplayer with radius 10 and the loader's default scaling instead of
     * stretching.
     */
    public static void loadRoundedImage(Context context, final ImageView view, String imageUrl) {
        try {
            DisplayImageOptions stretchedOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(10))
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            BaseActivity.imageLoader.displayImage(imageUrl, view, stretchedOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {}

                @Override
                public void onLoadingStarted(String s, View view) {}

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {}

                @Override
                public void onLoadingCancelled(String s, View view) {}
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Returns the id part of a deep link, or null if there is none. */
    public static String extractDealId(String deepLink) {
        // Matches case-insensitively and returns the second group of the first match. \w+ stops at
        // any non-word character, so "/action:deal/id:42?x=1" gives "42". A null link throws
        // inside the try, is logged and yields null.
        try {
            Pattern p = Pattern.compile("/action:(\\w+)/id:(\\w+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher m = p.matcher(deepLink);
            if (m.find()) {
                return m.group(2);
            }
        } catch (Exception e) {
            Log.e("TEST deepLink", "exception " + e.getMessage());
        }
        return null;
    }
}
