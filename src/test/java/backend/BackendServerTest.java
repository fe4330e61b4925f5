/*
 * Runs the app's own ApiClient against a BackendServer started for each test, and checks the
 * replies as the app would see them. The tests cover sign-up and sign-in with profile privacy,
 * decrypting a downloaded book with the session's keys, syncing highlights between two devices of
 * one account, and refusing badly signed or out-of-date requests. Each test signs up its own
 * accounts under distinct emails.
 */
package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrevan.epubtest.SkyApplication;
import com.syrevan.epubtest.model.AuthResponseObject;
import com.syrevan.epubtest.model.BookSyncDataObject;
import com.syrevan.epubtest.model.CommonJsonResponse;
import com.syrevan.epubtest.model.UserProfile;
import com.syrevan.epubtest.model.VBBookDetails;
import com.syrevan.epubtest.model.VBBookReadingInfo;
import com.syrevan.epubtest.model.VBHighlight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.api.ApiClient;
import app.api.JsonUtils;
import app.net.RequestParam;
import vn.obvato.android.utils.CommonUtils;

/** The stand-in backend as the app's own client reaches it. */
@RunWith(RobolectricTestRunner.class)
public class BackendServerTest {
    private BackendServer server;
    private ApiClient api;

    @Before
    public void setUp() throws Exception {
        // Asks for port 0 and reads the chosen port back through port(), so the client's base
        // address always matches the running server.
        server = BackendServer.start(0);
        // Robolectric supplies the application the client is built with.
        api = new ApiClient(RuntimeEnvironment.getApplication(), "http://localhost:" + server.port() + "/");
    }

    @After
    public void tearDown() {
        // Because it runs in @After, the server is stopped even when a test fails, so no server is
        // left listening.
        server.stop();
    }

    @Test
    public void signUpSignInAndProfileRoundTrip() {
        String device = "phone-1";
        // The same call returns 10 before this device signs in and 11 after, so its reply changes
        // with the sign-in.
        assertEquals(10, api.registerDevice(device, "Acme", "One", "Android", "14"));
        AuthResponseObject signedUp = api.signUp("ann@example.org", "secret1", "Ann Reader", "5/3/1990");
        assertTrue(signedUp.getResponse());
        // A second sign-up with the same email is refused with status -1201, whatever the other
        // fields are.
        assertEquals(-1201, (int) api.signUp("ann@example.org", "other", "Ann", "1/1/1990").getStatus());
        // signing up links no device: the device is not signed in until it logs in
        assertEquals(-1701, api.getUserProfile(device).getResult());

        // A wrong password gives response false and status -1101.
        AuthResponseObject wrong = api.signIn(device, "ann@example.org", "nope");
        assertFalse(wrong.getResponse());
        assertEquals(-1101, (int) wrong.getStatus());
        AuthResponseObject signedIn = api.signIn(device, "ann@example.org", "secret1");
        assertTrue(signedIn.getResponse());
        // Signing in returns the same user id that sign-up assigned.
        assertEquals(signedUp.getUserId(), signedIn.getUserId());
        assertEquals(11, api.registerDevice(device, "Acme", "One", "Android", "14"));

        // updateProfile only needs a positive result; the fields themselves are checked by reading
        // the profile back.
        assertTrue(api.updateProfile(device, "Ann R.", "1990-03-05", "F", "ann2@example.org", "0123").getResult() > 0);
        UserProfile me = api.getUserProfile(device);
        assertEquals(1, me.getResult());
        assertEquals(signedIn.getUserId(), me.getUserId());
        assertEquals("Ann R.", me.getName());
        assertEquals("1990-03-05", me.getBirthdate());
        assertEquals("F", me.getGender());
        assertEquals("ann2@example.org", me.getEmail());
        // whoAmI is "me" when the device asks about its own account.
        assertEquals("me", me.getWhoAmI());
        // another user sees the name, not the private fields
        api.signUp("bob@example.org", "secret2", "Bob", "1/1/1980");
        // The second account signs in on its own device, so the next request is made as a
        // different user.
        api.signIn("phone-2", "bob@example.org", "secret2");
        UserProfile seen = api.getUserProfile("phone-2", me.getUserId());
        assertEquals("Ann R.", seen.getName());
        // The email comes back as an empty string, not null, when another user views the profile.
        assertEquals("", seen.getEmail());
        assertEquals("other", seen.getWhoAmI());

        // After logout the device is unknown to profile requests again, giving -1701 as it did
        // before sign-in.
        assertEquals(1, api.logout(device));
        assertEquals(-1701, api.getUserProfile(device).getResult());
    }

    @Test
    public void bookKeyAndFileDecryptWithTheDevicesPrivateKey() throws Exception {
        // This test uses the device id and key pair held in SkyApplication.session rather than a
        // device signed in through the API, and the details request still answers with result 1.
        String device = SkyApplication.session.deviceId;
        VBBookDetails before = api.getBookDetails(device, 103);
        assertEquals(1, before.getResult());
        // Before a public key is sent, the details carry no key, so nothing could decrypt the book
        // yet.
        assertEquals(null, before.getKey());

        // After the session's public key is sent, the next details request carries a book key for
        // this device.
        assertTrue(api.sendPublicKey(device, SkyApplication.session.publicKey).getResult() > 0);
        VBBookDetails details = api.getBookDetails(device, 103);
        assertEquals("The Salt Crown", details.getName());
        File dir = Files.createTempDirectory("book").toFile();
        // The download is a zip, read entry by entry into the temp directory; each entry keeps its
        // path, so the OEBPS files land where the later calls look for them.
        try (ZipInputStream zip = new ZipInputStream(new URL(details.getDownloadUrl()).openStream())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                File f = new File(dir, e.getName());
                f.getParentFile().mkdirs();
                Files.copy(zip, f.toPath());
            }
        }
        // The chapter on disk must not be readable text: the heading word may not appear before
        // decryption.
        assertFalse(new String(Files.readAllBytes(new File(dir, "OEBPS/chapter1.xhtml").toPath()), StandardCharsets.UTF_8).contains("Coronation"));

        // The private key comes from the same session as the public key sent above, so the two
        // form a pair; the device id is part of the recovery string.
        Key privateKey = CommonUtils.recoverRsaPrivateKey(SkyApplication.session.privateKey, device + "YOUR_KEY_SALT");
        // The handler class is loaded and built through reflection, with its constructor made
        // accessible, from the private key and the book key in the details reply.
        Class<?> type = Class.forName("com.syrevan.epubtest.DecryptingContentHandler");
        Constructor<?> make = type.getDeclaredConstructor(Key.class, String.class);
        make.setAccessible(true);
        Object handler = make.newInstance(privateKey, details.getKey());
        Method open = type.getMethod("c", String.class, String.class);
        open.setAccessible(true);
        // Invoking c with the book directory and an entry path returns a stream; the test reads it
        // whole and expects the plain heading that the bytes on disk lacked.
        String chapter = read((InputStream) open.invoke(handler, dir.getPath(), "OEBPS/chapter1.xhtml"));
        assertTrue(chapter, chapter.contains("<h2>Coronation</h2>"));
        // The package file, read the same way, must contain the book's title.
        assertTrue(read((InputStream) open.invoke(handler, dir.getPath(), "OEBPS/content.opf")).contains("The Salt Crown"));
    }

    @Test
    public void readingSyncRoundTripWithLastSync() {
        api.signUp("cat@example.org", "secret3", "Cat", "2/2/1992");
        // Signing in on two devices links both to one account, so changes saved from one device
        // can reach the other.
        api.signIn("tablet", "cat@example.org", "secret3");
        api.signIn("phone", "cat@example.org", "secret3");
        // The highlight runs from start index 1 at offset 4 to end index 1 at offset 19 in chapter
        // 2, and carries a note.
        VBHighlight highlight = new VBHighlight();
        highlight.setBookId(101);
        highlight.setChapterIndex(2);
        highlight.setStartIndex(1);
        highlight.setStartOffset(4);
        highlight.setEndIndex(1);
        highlight.setEndOffset(19);
        highlight.setText("Someone had simply");
        highlight.setNoteText("who?");
        highlight.setNote(1);

        // a first sync sends an empty last_sync
        VBBookReadingInfo saved = api.saveReadingInfo("tablet", 101, null, "update", "highlight", highlight, null);
        // A device's own save is not echoed back in its reply, so the item list is empty.
        assertEquals(1, saved.getResult());
        assertTrue(saved.getItems().isEmpty());

        // A null last sync asks for everything, so the phone receives the highlight the tablet
        // saved.
        VBBookReadingInfo pulled = api.getReadingInfo("phone", 101, null);
        assertEquals(1, pulled.getItems().size());
        BookSyncDataObject item = pulled.getItems().get(0);
        assertEquals("update", item.getAction());
        assertEquals("highlight", item.getType());
        // The data survives the round trip, including endOffset 19, the note text and the note
        // flag 1 read through isNote.
        assertEquals(19, item.getData().getEndOffset());
        assertEquals("who?", item.getData().getNoteText());
        assertEquals(1, item.getData().isNote());

        // Each later save sends the previous reply's timestamp as its last sync, chaining the
        // syncs so that each change is covered once.
        VBBookReadingInfo deleted = api.saveReadingInfo("phone", 101, String.valueOf(pulled.getTimestamp()), "delete", "highlight", highlight, null);
        assertTrue(deleted.getItems().isEmpty());
        // The reading_percent update of 0.4 adds no sync items here; its value shows up later as
        // the book's read percent on the shelf.
        assertTrue(api.saveReadingInfo("phone", 101, String.valueOf(deleted.getTimestamp()), "update", "reading_percent", highlight, 0.4).getItems().isEmpty());

        // the tablet gets only what changed elsewhere since its own last sync
        List<BookSyncDataObject> news = api.getReadingInfo("tablet", 101, String.valueOf(saved.getTimestamp())).getItems();
        // Since the tablet's own save, the phone made a delete and a percent update, but only the
        // delete comes back as a sync item.
        assertEquals(1, news.size());
        assertEquals("delete", news.get(0).getAction());
        // The tablet's shelf listing shows read percent 0.4 for its first book, a value saved from
        // the phone; the 1e-9 tolerance allows for floating-point rounding.
        assertEquals(0.4, api.getBooksByShelf("tablet", -1, 12, 1, "download_date", "desc").getBooksList().get(0).getReadPercent(), 1e-9);
        // An unknown device gets -1701, the same reply a signed-out device gets.
        assertEquals(-1701, api.getReadingInfo("unknown-device", 101, null).getResult());
    }

    @Test
    public void wrongSignatureOrStaleTimeIsRefused() {
        api.signUp("dan@example.org", "secret4", "Dan", "3/3/1993");
        assertTrue(api.signIn("desk", "dan@example.org", "secret4").getResponse());
        // ts is in Unix seconds, the same unit passed to signRequest.
        long ts = System.currentTimeMillis() / 1000;
        // The request is built by hand with a signature computed for ts + 1 while ts itself is
        // sent, so the signature does not match the parameters.
        List<RequestParam> params = new ArrayList<>(Arrays.asList(new RequestParam("device_id", "\"desk\""),
                new RequestParam("ts", "" + ts), new RequestParam("sign", "\"" + CommonUtils.signRequest("desk", ts + 1) + "\"")));
        String reply = api.postRequest("http://localhost:" + server.port() + "/user_info", params);
        // The reply here is a bare number, so it is parsed as an Integer rather than a response
        // object, and the mismatch gives -1001.
        assertEquals(-1001, (int) (Integer) JsonUtils.parseResult(reply, Integer.class));

        // serverTimeOffset is a static shared by the whole process, so it is saved here and
        // restored in finally to leave later tests unaffected.
        long offset = SkyApplication.serverTimeOffset;
        try {
            // Three days in seconds: 3 * 24 * 3600 = 259200. Shifting the client's time this far
            // from the server's makes follow get refused with -1002.
            SkyApplication.serverTimeOffset = 3 * 24 * 3600;
            CommonJsonResponse stale = api.follow("desk", 1, false, "Dan");
            assertEquals(-1002, stale.getResult());
        } finally {
            SkyApplication.serverTimeOffset = offset;
        }
        // Once the offset is restored, the same device is accepted again, which shows that neither
        // refusal signed it out.
        assertEquals(1, api.getUserProfile("desk").getResult());
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, even when reading fails.
     */
    private static String read(InputStream in) throws Exception {
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
