/*
 * Drives the book reader end to end under Robolectric. Each test signs a user in, lets the home
 * screen download and open a book, then works the reader through touch events, clicks and direct
 * listener calls. It checks the rendered page, the local repository and what the backend records.
 * All helpers share the controller and reader fields, which start replaces for each opened book.
 * The touch helpers pump the main looper after every event so posted callbacks run before the next
 * assertion. Sync is checked by flushing pending work with TestBackend.settle and then reading the
 * changes back as a second device of the same account.
 */
package com.syrevan.epubtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrevan.epub.l_2;
import com.syrevan.epub.w_2;
import com.syrevan.epubtest.model.BookSyncDataObject;
import com.syrevan.epubtest.model.VBBookInfo;
import com.syrevan.epubtest.model.VBBookReadingInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.api.ApiClient;
import app.api.ApiService;
import app.reader.PathHolder;
import vn.obvato.android.utils.CommonUtils;

/** The reader's jobs, on a book that Home downloads from the backend stand-in, which built and encrypted it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * The one account every test signs in with; serverChanges signs a second device into it so
     * that device sees this user's changes.
     */
    static final String READER = "reader@example.org";
    SkyApplication app;
    /**
     * Kept so tests can drive the reader's lifecycle (pause, stop, destroy) after start has built
     * it.
     */
    ActivityController<BookViewActivity> controller;
    BookViewActivity reader;

    @Before
    public void setUp() throws Exception {
        // Robolectric builds the application class from the manifest; the cast fails at once if
        // that class is not SkyApplication.
        app = (SkyApplication) RuntimeEnvironment.getApplication();
        // Runs before every test so that open always finds a signed-in session.
        TestBackend.signIn(app, READER);
    }

    /** Home downloads the book and starts the reader with the intent it builds. */
    void open(int bookId) throws Exception {
        // The extra asks HomeActivity to download the book and then open it, instead of only
        // showing the shelf.
        Intent intent = new Intent(app, HomeActivity.class).putExtra("download-open-bookid", bookId);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Waits until home has queued an activity start; peek leaves the intent in the queue so
        // the next line can take it.
        TestBackend.settle(() -> shadowOf(home).peekNextStartedActivity() != null);
        start(shadowOf(home).getNextStartedActivity());
    }

    void start(Intent intent) throws Exception {
        // setup() runs create, start and resume, so the reader is fully on screen before the wait
        // below.
        controller = Robolectric.buildActivity(BookViewActivity.class, intent).setup();
        reader = controller.get();
        // Page information is null until the first page is laid out; the helpers that read rv
        // depend on this wait having finished.
        TestBackend.settle(() -> reader.rv.getPageInformation() != null);
    }

    String page() {
        // Assumes rv's first child is the TextView of the visible page; the cast fails if the
        // layout puts anything else there.
        return ((TextView) reader.rv.getChildAt(0)).getText().toString();
    }

    static void idle(long ms) {
        // Runs the main-looper tasks that fall due within ms while moving the test clock forward
        // by that much.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    void touch(View view, int action, long downTime, float x, float y) {
        // The caller passes downTime so all events of one gesture share it; eventTime is now, and
        // metaState is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(reader.rv, MotionEvent.ACTION_DOWN, t, x, y);
        // Down and up come at the same instant with no idle between them, so this counts as a tap
        // and never as a long press.
        touch(reader.rv, MotionEvent.ACTION_UP, t, x, y);
        idle(10);
    }

    void swipe(float from, float to) {
        long t = SystemClock.uptimeMillis();
        // The swipe runs along the vertical middle; from greater than to moves leftwards, e.g. 250
        // to 20, which turns forward in the test below.
        float y = reader.rv.getHeight() / 2F;
        touch(reader.rv, MotionEvent.ACTION_DOWN, t, from, y);
        // The idles spread the gesture over about 40 ms, and the midpoint move gives the view a
        // drag before the finger lifts.
        idle(20);
        touch(reader.rv, MotionEvent.ACTION_MOVE, t, (from + to) / 2, y);
        idle(20);
        touch(reader.rv, MotionEvent.ACTION_UP, t, to, y);
        idle(10);
    }

    /** Long-presses on the first line of the page, which selects a word, and lifts the finger. */
    void selectWord() {
        long t = SystemClock.uptimeMillis();
        // Five pixels below the page's top padding lands the touch on the first line of text, at
        // the horizontal centre.
        float x = reader.rv.getWidth() / 2F, y = reader.rv.getChildAt(0).getPaddingTop() + 5;
        touch(reader.rv, MotionEvent.ACTION_DOWN, t, x, y);
        // Holding past the long-press timeout, plus a 100 ms margin, lets the long press fire
        // while the finger is still down.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(reader.rv, MotionEvent.ACTION_UP, t, x, y);
        idle(10);
    }

    /** The changes this user's other devices see, as a second signed-in device fetches them. */
    ArrayList<BookSyncDataObject> serverChanges(int bookId) {
        ApiService api = ApiClient.getInstance(app, CommonUtils.getBaseUrl(app));
        // A different device id under the same account, so the items fetched below are the ones
        // sync delivers to other devices.
        api.signIn("second-device", READER, "secret1");
        VBBookReadingInfo info = api.getReadingInfo("second-device", bookId, null);
        return info.getItems();
    }

    /** Turns pages with taps on the right edge until the chapter is shown. */
    void turnTo(int chapter) {
        // Capped at ten taps, so a book that never reaches the chapter fails on the assert below
        // instead of looping forever.
        for (int i = 0; i < 10 && reader.rv.getChapterIndex() != chapter; i++) {
            // Three pixels in from the right edge at y 200 is a forward page-turn tap.
            tap(reader.rv.getWidth() - 3, 200);
        }
        assertEquals(chapter, reader.rv.getChapterIndex());
    }

    static <T> T last(ArrayList<T> list) {
        // Throws on an empty list; used to read the newest synced change.
        return list.get(list.size() - 1);
    }

    @Test
    public void opensDecryptedBookTurnsPagesAndSeeks() throws Exception {
        open(101);
        // the book's first page is its cover
        assertEquals(0, reader.rv.getChapterIndex());
        assertEquals(View.VISIBLE, reader.coverLayout.getVisibility());
        turnTo(1);
        assertTrue(page().contains("On the night of the storm the lantern at Gull Point did not turn."));
        turnTo(2);
        assertTrue(page().contains("By morning the baker"));
        // The field i of the page information is the reading position; the checks below compare it
        // within 1e-9.
        double position = reader.rv.getPageInformation().i;
        swipe(250, 20);
        assertTrue(reader.rv.getPageInformation().i > position);
        // Swiping back the other way must return to exactly the position stored before the forward
        // swipe.
        swipe(20, 250);
        assertEquals(position, reader.rv.getPageInformation().i, 1e-9);
        // a tap in the middle shows the bars that the page move hid
        tap(reader.rv.getWidth() / 2F, 200);
        assertEquals(View.VISIBLE, reader.bottomBar.getVisibility());
        // a link to a secure web page opens in the browser
        reader.new ClickListener().c(0, 0, "https://example.org/lantern");
        assertEquals("https://example.org/lantern", shadowOf(reader).getNextStartedActivity().getDataString());

        // The listener is fetched first because setProgress alone never calls onStopTrackingTouch,
        // so the test calls it itself.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(reader.pageSeekBar).getOnSeekBarChangeListener();
        // SeekBar clamps 999 to its maximum; while dragging, only the info text previews the
        // target title and the chapter stays 2.
        reader.pageSeekBar.setProgress(999);
        assertEquals("Oil and Salt", reader.pageInfoText.getText().toString());
        assertEquals(2, reader.rv.getChapterIndex());
        // Only the end of the drag performs the jump, which lands in chapter 3.
        seek.onStopTrackingTouch(reader.pageSeekBar);
        idle(10);
        assertEquals(3, reader.rv.getChapterIndex());
    }

    @Test
    public void contentsDrawerListsChaptersAndJumps() throws Exception {
        open(101);
        reader.menuIcon.performClick();
        assertEquals(3, reader.itemList.getChildCount());
        assertEquals("Three Stories", ((TextView) reader.itemList.getChildAt(1)).getText().toString());
        // The third contents row leads to chapter 3; idle(300) gives the jump time to lay out the
        // new page.
        reader.itemList.getChildAt(2).performClick();
        idle(300);
        assertEquals(3, reader.rv.getChapterIndex());
        assertTrue(page().contains("The oil can was full."));
    }

    @Test
    public void bookmarksToggleListJumpDeleteAndSync() throws Exception {
        open(101);
        turnTo(1);
        reader.bookmarkIcon.performClick();
        assertTrue(reader.repository.isBookmarked(reader.rv.getPageInformation()));
        // The icon is compared by the drawable resource it was built from, which shows the icon
        // switched to its bookmarked state.
        assertEquals(shadowOf(app.getDrawable(2131230821)).getCreatedFromResId(),
                shadowOf(reader.bookmarkIcon.getDrawable()).getCreatedFromResId());
        // Flushes the sync task so the server already holds the bookmark when the second device
        // reads it.
        TestBackend.settle();
        BookSyncDataObject sent = last(serverChanges(101));
        assertEquals("bookmark", sent.getType());
        assertEquals("update", sent.getAction());

        turnTo(2);
        reader.menuIcon.performClick();
        reader.bookmarksTab.performClick();
        assertEquals(1, reader.itemList.getChildCount());
        GestureLayout row = (GestureLayout) reader.itemList.getChildAt(0);
        // The row's gesture handlers are called directly with a null event; a single tap jumps to
        // the bookmarked page in chapter 1.
        row.onSingleTapUp(null);
        idle(300);
        assertEquals(1, reader.rv.getChapterIndex());

        // A long press reveals the row's content view, and clicking it deletes the bookmark, both
        // locally and on the server.
        row.onLongPress(null);
        row.contentView.performClick();
        assertEquals(0, reader.itemList.getChildCount());
        assertFalse(reader.repository.isBookmarked(reader.rv.getPageInformation()));
        TestBackend.settle();
        assertEquals("delete", last(serverChanges(101)).getAction());
    }

    @Test
    public void highlightsAndNotesFromASelection() throws Exception {
        open(101);
        turnTo(1);
        selectWord();
        assertEquals(View.VISIBLE, reader.noteMenu.getVisibility());
        // The field k of the selected highlight holds the selected text, which must be the same
        // word once the highlight is saved.
        String word = reader.selectedHighlight.k;
        assertFalse(word.isEmpty());
        reader.highlightButton.performClick();
        l_2 saved = reader.repository.getHighlights(reader.bookCode).b(0);
        assertEquals(word, saved.k);
        // A saved highlight is drawn as a BackgroundColorSpan in the page text; the span range
        // only needs to cover the page.
        assertTrue(((Spanned) ((TextView) reader.rv.getChildAt(0)).getText()).getSpans(0, 1000, BackgroundColorSpan.class).length > 0);

        reader.colorButton.performClick();
        reader.colorPalette.findViewById(6011).performClick();
        // Picking that palette swatch stores highlightColor(1) in the highlight's j field.
        assertEquals(reader.highlightColor(1), reader.repository.getHighlights(reader.bookCode).b(0).j);

        reader.showHighlightMenu();
        reader.noteIconButton.performClick();
        reader.noteEditText.setText("Who turned it off?");
        // Tapping the page overlay closes the note editor, which stores the typed text in l and
        // sets m on the highlight.
        reader.pageOverlay.performClick();
        l_2 noted = reader.repository.getHighlights(reader.bookCode).b(0);
        assertEquals("Who turned it off?", noted.l);
        assertTrue(noted.m);
        TestBackend.settle();
        BookSyncDataObject last = last(serverChanges(101));
        assertEquals("highlight", last.getType());
        // The synced change carries the note text, so other devices receive the note along with
        // the highlight.
        assertEquals("Who turned it off?", last.getData().getNoteText());

        turnTo(2);
        reader.menuIcon.performClick();
        reader.highlightsTab.performClick();
        GestureLayout row = (GestureLayout) reader.itemList.getChildAt(0);
        row.onSingleTapUp(null);
        idle(300);
        assertEquals(1, reader.rv.getChapterIndex());
        row.onLongPress(null);
        row.contentView.performClick();
        // c() is the number of stored highlights; deleting from the list row leaves none.
        assertEquals(0, reader.repository.getHighlights(reader.bookCode).c());
        TestBackend.settle();
        assertEquals("delete", last(serverChanges(101)).getAction());
    }

    @Test
    public void searchListsHitsMoreAndJumps() throws Exception {
        open(101);
        assertSame(reader.topBar, reader.searchButton.getParent());
        reader.searchButton.performClick();
        assertEquals(View.VISIBLE, reader.searchBox.getVisibility());
        reader.searchEditText.setText("judith");
        // Simulates the keyboard's search key; the search starts from there rather than from a
        // button.
        reader.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(10);
        // the second story has a hit: its card, then the "search more" card
        assertEquals(1, reader.searchResults.size());
        assertEquals(2, reader.searchResultList.getChildCount());
        // Clicking the search-more card goes on into the rest of the book and adds a second hit.
        reader.searchResultList.getChildAt(1).findViewById(3093).performClick();
        idle(10);
        idle(10);
        assertEquals(2, reader.searchResults.size());
        reader.searchResultList.getChildAt(reader.searchResultList.getChildCount() - 1).findViewById(3093).performClick();
        idle(10);
        assertTrue(reader.searchResultList.getChildAt(reader.searchResultList.getChildCount() - 1).findViewById(3094) != null);

        reader.searchResultList.getChildAt(1).findViewById(100001).performClick();
        idle(10);
        assertEquals(3, reader.rv.getChapterIndex());
        Spanned shown = (Spanned) ((TextView) reader.rv.getChildAt(0)).getText();
        BackgroundColorSpan[] marks = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        // The query was lowercase yet the marked text is capitalised, so matching ignores case;
        // the first span on the page is the hit.
        assertEquals("Judith", shown.subSequence(shown.getSpanStart(marks[0]), shown.getSpanEnd(marks[0])).toString());
    }

    @Test
    public void appearanceChangesAreKept() throws Exception {
        // the user has haptic feedback off for the whole device
        Settings.System.putInt(app.getContentResolver(), "haptic_feedback_enabled", 0);
        open(101);
        turnTo(1);
        TextView text = (TextView) reader.rv.getChildAt(0);
        float size = text.getTextSize();
        reader.increaseFontButton.performClick();
        assertTrue(text.getTextSize() > size);
        reader.fontNameView.performClick();
        assertEquals("Sans Serif", reader.readerState.fontName);
        assertEquals(Typeface.SANS_SERIF, ((TextView) reader.rv.getChildAt(0)).getTypeface());
        // 999 is clamped to the bar's maximum, which maps to full window brightness 1.0.
        reader.brightnessSeekBar.setProgress(999);
        assertEquals(1.0F, reader.getWindow().getAttributes().screenBrightness, 0.001F);

        View whiteTheme = ((android.view.ViewGroup) reader.bottomPanel.findViewById(6969)).getChildAt(0);
        whiteTheme.performClick();
        // A theme change lays the page out again, so the test waits for page information before
        // reading the page.
        TestBackend.settle(() -> reader.rv.getPageInformation() != null);
        assertEquals(0, reader.themeIndex);
        assertTrue(page().contains("On the night of the storm"));
        // Pausing persists the reader state; a fresh repository then reads it back independently
        // of the reader's own copy.
        controller.pause();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "haptic_feedback_enabled"));
        BookRepository repository = new BookRepository(app);
        PathHolder state = repository.loadState();
        repository.close();
        assertEquals(2, state.fontSizeIndex);
        assertEquals("Sans Serif", state.fontName);
        assertEquals(0, state.themeIndex);
        assertEquals(1.0, state.brightness, 0.001);
    }

    @Test
    public void ratesSharesTheLinkAndAQuote() throws Exception {
        open(101);
        // offline, rating says so
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline; the rating button then shows a
        // toast instead of the dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        reader.tocPanel.findViewById(2703).performClick();
        assertEquals(app.getString(2131690111), ShadowToast.getTextOfLatestToast());
        // The original network info is put back so the rest of the test runs online.
        shadowOf(connectivity).setActiveNetworkInfo(online);

        reader.tocPanel.findViewById(2703).performClick();
        TestBackend.settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(2131296637)).setRating(4);
        ((EditText) dialog.findViewById(2131296426)).setText("A fine mystery");
        dialog.findViewById(2131296712).performClick();
        TestBackend.settle(() -> !dialog.isShowing());
        // After the dialog closes, the backend's book details hold the submitted rating of 4.
        assertEquals(4, ApiClient.getInstance(app, CommonUtils.getBaseUrl(app)).getBookDetails(SkyApplication.session.deviceId, 101).getUserRating());

        reader.tocPanel.getChildAt(1).performClick();
        TestBackend.settle(() -> shadowOf(reader).peekNextStartedActivity() != null);
        // The share intent is wrapped in a chooser, so the real intent is in EXTRA_INTENT; the
        // link ends with the first 12 hex characters of the md5 of "ebook101".
        Intent link = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).endsWith(CommonUtils.md5Hex("ebook101").substring(0, 12)));

        turnTo(1);
        selectWord();
        // Sharing a quote turns the selection into an image shared through a content URI; the
        // highlight it makes is removed afterwards.
        reader.noteMenu.findViewById(6005).performClick();
        Intent quote = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", quote.getType());
        assertEquals("content", ((android.net.Uri) quote.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // the quote's temporary highlight is gone again
        assertEquals(0, reader.repository.getHighlights(reader.bookCode).c());
    }

    @Test
    public void positionIsSavedSentAndRestored() throws Exception {
        open(101);
        turnTo(3);
        double position = reader.rv.getPageInformation().i;
        // Tearing the reader down saves the position; settle then lets the upload finish before
        // the shelf is read.
        controller.pause().stop().destroy();
        TestBackend.settle();
        ApiService api = ApiClient.getInstance(app, CommonUtils.getBaseUrl(app));
        VBBookInfo shelved = api.getBooksByShelf(SkyApplication.session.deviceId, -1, 10, 1, "", "").getBooksList().get(0);
        // The shelf's read percent equals the page position, so both hold the same value.
        assertEquals(position, shelved.getReadPercent(), 1e-9);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        // Reopening from the first shelf row must restore the same position within 1e-9.
        shadowOf((android.widget.ListView) home.findViewById(R.id.bookList)).performItemClick(0);
        start(shadowOf(home).getNextStartedActivity());
        assertEquals(position, reader.rv.getPageInformation().i, 1e-9);
    }
}
