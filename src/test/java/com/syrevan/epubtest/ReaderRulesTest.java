/*
 * Checks, against TestBackend, the rules that reading depends on, mostly through BookRepository
 * and the content handlers. Books are fetched the way Home does it: the download-open-bookid extra
 * makes HomeActivity download the book and start the reader, and the helper takes the unpacked
 * folder path and the DECRYPTKEY extra from that started intent. Each test signs in the same
 * account and builds a new repository on the application. The page and range helpers fill the
 * model objects with fixed values so tests vary only chapter, position and range. The sync test
 * signs a second device in through a capturing ApiClient before the reader runs its own sync.
 */
package com.syrevan.epubtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.sun.management.UnixOperatingSystemMXBean;
import com.syrevan.epub.l_2;
import com.syrevan.epub.w_2;
import com.syrevan.epubtest.model.VBHighlight;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.security.Key;

import app.api.ApiClient;
import app.api.ApiService;
import app.api.JsonBuilder;
import app.reader.PathHolder;
import vn.obvato.android.utils.CommonUtils;

/** The rules under the reader's jobs: decryption, bookmark and highlight matching, and the sync merge. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
    SkyApplication app;
    BookRepository repository;

    @Before
    public void setUp() throws Exception {
        app = (SkyApplication) RuntimeEnvironment.getApplication();
        TestBackend.signIn(app, "rules@example.org");
        repository = new BookRepository(app);
    }

    /** Home downloads the book; returns its unpacked folder and the key it recorded. */
    String[] download(int bookId) throws Exception {
        Intent intent = new Intent(app, HomeActivity.class).putExtra("download-open-bookid", bookId);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Waits until Home has started the reader, which happens only after download and unpacking
        // finish.
        TestBackend.settle(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent reader = shadowOf(home).getNextStartedActivity();
        // The folder path follows the shared path layout books/book plus the id; the key comes
        // from the reader intent.
        return new String[]{PathHolder.getSharedPath() + "/books/book" + bookId, reader.getStringExtra("DECRYPTKEY")};
    }

    @Test
    public void decryptsChaptersOnlyWithTheDevicesKey() throws Exception {
        String[] book = download(103);
        // The private key is recovered from the session's stored key with a password of the device
        // id joined to a fixed suffix.
        Key key = CommonUtils.recoverRsaPrivateKey(SkyApplication.session.privateKey,
                SkyApplication.session.deviceId + "YOUR_KEY_SALT");
        DecryptingContentHandler handler = new DecryptingContentHandler(key, book[1]);
        String chapter = new String(handler.c(book[0], "OEBPS/chapter1.xhtml").readAllBytes(), "UTF-8");
        assertTrue(chapter.contains("<h2>"));
        // The handler's b result must equal the decrypted chapter's UTF-8 byte count.
        assertEquals(chapter.getBytes("UTF-8").length, handler.b(book[0], "OEBPS/chapter1.xhtml"));
        // The file on disk is larger than that count, so the chapter is stored encrypted.
        assertTrue(handler.b(book[0], "OEBPS/chapter1.xhtml") < new File(book[0], "OEBPS/chapter1.xhtml").length());
        // other files are served as they are on disk
        assertArrayEquals(Files.readAllBytes(new File(book[0], "OEBPS/content.opf").toPath()),
                handler.c(book[0], "OEBPS/content.opf").readAllBytes());
        assertFalse(handler.a(book[0], "OEBPS/missing.xhtml"));

        // A freshly generated key, encrypted and recovered under its own password, is valid but
        // belongs to a different device.
        Key otherDevice = CommonUtils.recoverRsaPrivateKey(CommonUtils.aesEncryptKeyBase64(
                CommonUtils.generateRsaPrivateKey(), "other"), "other");
        DecryptingContentHandler wrong = new DecryptingContentHandler(otherDevice, book[1]);
        // With the wrong key, c gives null and b gives zero instead of throwing.
        assertNull(wrong.c(book[0], "OEBPS/chapter1.xhtml"));
        assertEquals(0, wrong.b(book[0], "OEBPS/chapter1.xhtml"));
        // a stored key that does not decrypt under the password gives no key
        assertNull(CommonUtils.recoverRsaPrivateKey(SkyApplication.session.privateKey, "other"));

        // serving chapters, read or not, leaves no book file open; the older handler as well
        ContentHandler older = new ContentHandler(key, book[1]);
        // The open descriptor count is read through the Unix-specific bean, so this check needs a
        // Unix JVM.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            handler.b(book[0], "OEBPS/chapter1.xhtml");
            handler.c(book[0], "OEBPS/chapter1.xhtml");
            wrong.c(book[0], "OEBPS/chapter1.xhtml");
            older.getLength(book[0], "OEBPS/chapter1.xhtml");
            older.getInputStream(book[0], "OEBPS/chapter1.xhtml");
        }
        // The loop makes 100 calls; allowing fewer than 20 new descriptors tolerates unrelated
        // opens but catches one leak per iteration.
        assertTrue(os.getOpenFileDescriptorCount() < open + 20);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void progressRingDraws() {
        SkyPieView pie = new SkyPieView(app);
        // Animation is switched off before the value is set, so the draw shows a fixed state.
        pie.animating = false;
        pie.setValue(0.37);
        pie.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        pie.draw(new Canvas(bitmap));
        // the ring runs clockwise from the top
        assertTrue(Color.alpha(bitmap.getPixel(55, 30)) > 0);
        assertEquals(0, Color.alpha(bitmap.getPixel(45, 30)));
    }

    /**
     * Fills b with 1 and c, h and f with the given chapter, position and page count.
     */
    static w_2 page(int chapter, double positionInChapter, int pagesInChapter) {
        w_2 page = new w_2();
        page.b = 1;
        page.c = chapter;
        page.h = positionInChapter;
        page.f = pagesInChapter;
        return page;
    }

    @Test
    public void bookmarkBelongsToThePageThatHoldsItsPosition() {
        w_2 bookmark = page(1, 0.5, 4);
        repository.addBookmark(bookmark, 0);
        // Only the same chapter and position match; 0.25 in the same chapter and 0.5 in chapter 2
        // do not.
        assertTrue(repository.isBookmarked(page(1, 0.5, 4)));
        assertFalse(repository.isBookmarked(page(1, 0.25, 4)));
        assertFalse(repository.isBookmarked(page(2, 0.5, 4)));
        // laid out again in fewer pages, the page that now holds 0.5 finds it
        assertEquals(bookmark.a, repository.findBookmarkId(page(1, 0.0, 1)));
        // a server item has no page count and matches only its own position
        repository.removeBookmarksOnPage(page(1, 0.4, 0));
        assertTrue(repository.isBookmarked(page(1, 0.5, 4)));
        // Saving at 0.5 with page count 0 and arguments 0, 1 changes one bookmark, which stops
        // counting as bookmarked but stays unsynced as a delete.
        assertEquals(1, repository.saveBookmark(page(1, 0.5, 0), 0, 1));
        assertFalse(repository.isBookmarked(page(1, 0.5, 4)));
        assertTrue(repository.getUnsyncedBookmarks(1).size() == 1
                && ((VBHighlight) repository.getUnsyncedBookmarks(1).get(0)).isDelete());
        // Removing it afterwards drops the pending delete as well.
        repository.removeBookmarksOnPage(page(1, 0.5, 0));
        assertEquals(0, repository.getUnsyncedBookmarks(1).size());
    }

    /**
     * Both endpoints use index 2; only the offsets, from h to i, and the chapter vary between
     * calls.
     */
    static l_2 range(int chapter, int start, int end) {
        l_2 highlight = new l_2();
        highlight.a = 1;
        highlight.c = chapter;
        highlight.f = 2;
        highlight.h = start;
        highlight.g = 2;
        highlight.i = end;
        highlight.k = "lantern";
        return highlight;
    }

    @Test
    public void highlightIsFoundByItsChapterAndRange() {
        l_2 highlight = range(0, 10, 17);
        repository.addHighlight(highlight, 0);
        // Adding assigns the highlight a positive b.
        assertTrue(highlight.b > 0);
        l_2 recoloured = range(0, 10, 17);
        recoloured.j = 0xFF00FF00;
        assertEquals(1, repository.saveHighlight(recoloured, 1, 0));
        // A range ending one offset later matches nothing, so matching needs the exact chapter and
        // both ends.
        assertEquals(0, repository.saveHighlight(range(0, 10, 18), 1, 0));
        assertEquals(0xFF00FF00, repository.getHighlightsForChapter(1, 0).b(0).j);
        assertEquals(0, repository.getHighlightsForChapter(1, 1).c());
        // Adding with 0 and saving with the trailing 0 leave nothing to sync.
        assertEquals(0, repository.getUnsyncedHighlights(1).size());
        // a deleted highlight is no longer drawn or listed, but waits to be sent
        repository.saveHighlight(range(0, 10, 17), 0, 1);
        assertEquals(0, repository.getHighlights(1).c());
        assertTrue(((VBHighlight) repository.getUnsyncedHighlights(1).get(0)).isDelete());
        // deleteHighlight removes the pending record entirely.
        repository.deleteHighlight(range(0, 10, 17));
        assertEquals(0, repository.getUnsyncedHighlights(1).size());
    }

    @Test
    public void syncMergesWhatOtherDevicesChanged() throws Exception {
        String[] sent = new String[1];
        // Captures the JSON built for each posted request in sent[0] and still sends it.
        ApiService api = new ApiClient(app, CommonUtils.getBaseUrl(app)) {
            @Override
            public String postFields(String url, String... fields) {
                sent[0] = JsonBuilder.buildJsonFromStrings(fields);
                return super.postFields(url, fields);
            }
        };
        // Signs in as a second device on the same account.
        api.signIn("rules-tablet", "rules@example.org", "secret1");
        VBHighlight fromTablet = new VBHighlight();
        fromTablet.setBookId(104);
        fromTablet.setChapterIndex(0);
        fromTablet.setStartIndex(2);
        fromTablet.setStartOffset(0);
        fromTablet.setEndIndex(2);
        fromTablet.setEndOffset(6);
        fromTablet.setText("Before");
        fromTablet.setColor(0xFFDAF4A0);
        // the tablet's first sync has no sync time yet
        api.saveReadingInfo("rules-tablet", 104, null, "update", "highlight", fromTablet, null);
        assertTrue(new ObjectMapper().readTree(sent[0]).get("last_sync").isNull());

        Intent intent = new Intent(app, HomeActivity.class).putExtra("download-open-bookid", 104);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        TestBackend.settle(() -> shadowOf(home).peekNextStartedActivity() != null);
        BookViewActivity reader = Robolectric.buildActivity(BookViewActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        // Waits until the reader has laid out a page, since a bookmark needs page information.
        TestBackend.settle(() -> reader.rv.getPageInformation() != null);
        // The bookmark tap is what starts this device's sync; settle waits for it to finish.
        reader.bookmarkIcon.performClick();
        TestBackend.settle();
        // the bookmark is confirmed, the tablet's highlight merged in, and the sync time kept
        assertEquals(0, repository.getUnsyncedBookmarks(reader.bookCode).size());
        l_2 merged = repository.getHighlightsForChapter(reader.bookCode, 0).b(0);
        assertEquals(6, merged.i);
        assertEquals(0xFFDAF4A0, merged.j);
        // The sync time is stored as a string, parsed here to check that a positive value was
        // kept.
        assertTrue(Long.parseLong(repository.getLastSync(reader.bookCode)) > 0);
    }
}
