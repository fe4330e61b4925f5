/*
 * Each case sends a receive broadcast whose data extra is a JSON message. It idles the main looper
 * so the receiver hands the message on as a service intent, then runs that service on this thread.
 * It then reads the intent wrapped by the one notification shown. The test maps each message type
 * to the activity and extras it must open.
 */
package vn.obvato.android.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.syrevan.epubtest.BookDetailActivity;
import com.syrevan.epubtest.EditProfileActivity;
import com.syrevan.epubtest.ProfileActivity;
import com.syrevan.epubtest.StoreActivity;
import com.syrevan.epubtest.StoreGridViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A pushed message, handed on by the receiver, becomes a notification that opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {

    private Intent push(String data) {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Clearing first lets the check below count only this push's notification.
        notifications.cancelAll();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Vellaza")
                .putExtra("message", "Something new").putExtra("data", data);
        // The category is this app's package name, so the app's own receiver gets the broadcast.
        app.sendOrderedBroadcast(message.addCategory(app.getPackageName()), null);
        // Idling lets the receiver run and start the service before the next line looks for it.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        // The service is created and its handler is called directly, so the notification exists
        // when it is read below.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
        service.onHandleIntent(started);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        // The saved intent is the one wrapped by the notification's pending intent, so its
        // component and extras can be checked.
        return shadowOf(shown.get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void eachMessageTypeOpensItsScreen() {
        assertEquals(StoreActivity.class.getName(), push("{}").getComponent().getClassName());
        // An empty type falls back to the store, just as a message with no type does.
        assertEquals(StoreActivity.class.getName(), push("{\"type\":\"\"}").getComponent().getClassName());
        Intent category = push("{\"type\":\"category\",\"id\":\"12\"}");
        assertEquals(StoreGridViewActivity.class.getName(), category.getComponent().getClassName());
        // The id arrives in the JSON as the string "12" and must come out as the integer extra 12.
        assertEquals(12, category.getIntExtra("category-id", 0));
        Intent book = push("{\"type\":\"ebook\",\"id\":\"103\"}");
        assertEquals(BookDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(103, book.getIntExtra("book-id", 0));
        Intent user = push("{\"type\":\"user\",\"id\":\"7\"}");
        assertEquals(ProfileActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(7, user.getIntExtra("user-id", 0));
        // An id of 0 still opens a profile, but without a user-id extra.
        assertEquals(false, push("{\"type\":\"user\",\"id\":\"0\"}").hasExtra("user-id"));
        assertEquals(EditProfileActivity.class.getName(), push("{\"type\":\"editprofile\"}").getComponent().getClassName());
        // For a link, the id field carries the URL, which becomes the data of a view intent.
        Intent link = push("{\"type\":\"link\",\"id\":\"http://localhost:8765/news\"}");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("http://localhost:8765/news"), link.getData());
    }
}
