/*
 * Drives the book details, reviews, rating dialog and readers screens of a signed-in user,
 * checking what each screen shows and which intent each tap starts. Every test signs in a new
 * user. The first setup also gives BOOK thirteen other readers with reviews, and later tests in
 * the class reuse them. Screens are opened and awaited through StoreTest's open and settle, and
 * each tap is checked with next, which pops one started intent at a time.
 */
package com.syrevan.epubtest;

import static com.syrevan.epubtest.StoreTest.device;
import static com.syrevan.epubtest.StoreTest.intent;
import static com.syrevan.epubtest.StoreTest.next;
import static com.syrevan.epubtest.StoreTest.open;
import static com.syrevan.epubtest.StoreTest.scrollToEndTwice;
import static com.syrevan.epubtest.StoreTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrevan.epubtest.model.VBBookInfo;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.api.ApiClient;
import app.api.ApiService;
import vn.obvato.android.utils.CommonUtils;

/** Book details, the reviews and the readers of a book, signed in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreBookTest {
    /** The book that thirteen other readers have on their shelf and reviewed. */
    static final int BOOK = 108;
    /**
     * Static, so the thirteen readers are added only by the first test's setup; the tests that
     * follow rely on them still being there.
     */
    static boolean crowded;
    SkyApplication app;
    ApiService api;

    @Before
    public void signIn() throws Exception {
        app = (SkyApplication) RuntimeEnvironment.getApplication();
        // The email differs on every call because of nanoTime, so each test starts with a user who
        // has no rating, review or shelf yet.
        TestBackend.signIn(app, "book" + System.nanoTime() + "@example.org");
        // Uses the same base URL as the app, so data set up here is what the screens load.
        api = ApiClient.getInstance(app, CommonUtils.getBaseUrl(app));
        if (!crowded) {
            for (int i = 0; i < 13; i++) {
                // Each reader is a separate signed-in device from StoreTest.device. It shelves
                // BOOK and rates it 4 with a numbered comment, so the reviews can be told apart.
                String reader = device(api);
                api.addToLibrary(reader, BOOK);
                api.submitRating(reader, BOOK, 4, "Warm soup " + i);
            }
            crowded = true;
        }
    }

    /**
     * The view is cast to TextView, so a view of any other type throws ClassCastException.
     */
    static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void detailsShowTheBookAndLeadToReviewsReadingAndItsCategory() throws Exception {
        // The user first rates BOOK 3 with an empty comment, so the details screen has the user's
        // own rating and passes it on to the reviews screen as user-rating-point.
        api.submitRating(SkyApplication.session.deviceId, BOOK, 3, "");
        Intent intent = intent(BookDetailActivity.class, "category-id", 22, "category-name", "Cooking");
        intent.putExtra("book-id", Integer.valueOf(BOOK));
        BookDetailActivity details = open(BookDetailActivity.class, intent);
        assertEquals("Soup for Every Season", text(details.findViewById(R.id.title)));
        assertEquals("Ana Belmonte", text(details.findViewById(R.id.authorName)));
        assertTrue(text(details.findViewById(R.id.description)).startsWith("Plain soups"));
        // next pops intents in the order they were started, so each tap must be checked before the
        // next tap is made.
        details.findViewById(R.id.btn_reviews).performClick();
        Intent reviews = next(details, CommentListActivity.class);
        assertEquals(BOOK, reviews.getIntExtra("book-id", 0));
        assertEquals(3, reviews.getIntExtra("user-rating-point", 0));
        details.findViewById(R.id.btn_read).performClick();
        assertEquals(BOOK, next(details, HomeActivity.class).getIntExtra("download-open-bookid", 0));
        details.findViewById(R.id.categoryName).performClick();
        assertEquals(22, next(details, StoreGridViewActivity.class).getIntExtra("category-id", 0));
    }

    @Test
    public void readersRowLeadsToProfilesAndToAllReadersPageByPage() throws Exception {
        BookDetailActivity details = open(BookDetailActivity.class, intent(BookDetailActivity.class, "book-id", BOOK));
        RecyclerView readers = details.findViewById(R.id.recycler_view);
        // The row holds 11 items; the one at position 10 opens the full readers list instead of a
        // profile.
        assertEquals(11, readers.getAdapter().getItemCount());
        readers.getChildAt(0).performClick();
        assertTrue(next(details, ProfileActivity.class).getIntExtra("user-id", 0) > 0);
        // Scrolling to position 10 and idling the looper makes the recycler bind that item, so
        // findViewHolderForAdapterPosition finds it.
        readers.scrollToPosition(10);
        shadowOf(Looper.getMainLooper()).idle();
        readers.findViewHolderForAdapterPosition(10).itemView.performClick();
        Intent intent = next(details, ReadingUsersListActivity.class);
        assertEquals(BOOK, intent.getIntExtra("book-id", 0));
        ReadingUsersListActivity all = open(ReadingUsersListActivity.class, intent);
        ListView list = all.findViewById(R.id.list);
        // The full list opens with 12 readers, fewer than the total, so the paging below has pages
        // left to load.
        assertEquals(12, list.getCount());
        list.getChildAt(0).findViewById(android.R.id.text1).performClick();
        assertTrue(next(all, ProfileActivity.class).getIntExtra("user-id", 0) > 0);
        // Asks for up to 100 readers on page 1 and takes that as the total.
        int total = api.getBookReaders(SkyApplication.session.deviceId, BOOK, 100, 1).size();
        // scrollToEndTwice reaches the end twice while a page load is still waiting. The loop then
        // keeps scrolling to the end until every page has loaded. Since the count must equal the
        // total exactly, a page listed twice would fail the check.
        scrollToEndTwice(list);
        for (int i = 0; i < 3; i++) {
            list.setSelection(list.getCount() - 1);
            settle();
        }
        assertEquals(total, list.getCount());
        all.findViewById(R.id.button_close).performClick();
        assertTrue(all.isFinishing());
    }

    @Test
    public void recommendedRowListsTheBooksAndOpensTheOneTapped() throws Exception {
        BookDetailActivity details = open(BookDetailActivity.class, intent(BookDetailActivity.class, "book-id", BOOK));
        ArrayList<VBBookInfo> expected = api.getRecommendedBooks(SkyApplication.session.deviceId, BOOK);
        RecyclerView row = details.findViewById(R.id.list);
        assertTrue(expected.size() > 1);
        assertEquals(expected.size(), row.getAdapter().getItemCount());
        assertEquals(expected.get(1).getName(), text(row.getChildAt(1).findViewById(R.id.title)));
        row.getChildAt(1).performClick();
        assertEquals(expected.get(1).getBookId(), next(details, BookDetailActivity.class).getIntExtra("book-id", 0));
    }

    @Test
    public void reviewsListPageByPageAndOpenTheReviewer() throws Exception {
        CommentListActivity comments = open(CommentListActivity.class, intent(CommentListActivity.class, "book-id", BOOK));
        ListView list = comments.findViewById(R.id.list);
        assertEquals(12, list.getCount());
        // The first review belongs to one of the readers made in signIn, whose names all start
        // with "Other dev".
        assertTrue(text(list.getChildAt(0).findViewById(R.id.userName)).startsWith("Other dev"));
        int total = api.getReviews(SkyApplication.session.deviceId, BOOK, 100, 1).size();
        scrollToEndTwice(list);
        for (int i = 0; i < 3; i++) {
            list.setSelection(list.getCount() - 1);
            settle();
        }
        assertEquals(total, list.getCount());
        // After moving back to the top and idling, child 0 is the first review again, so its
        // avatar opens that reviewer's profile.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.avatar).performClick();
        assertTrue(next(comments, ProfileActivity.class).getIntExtra("user-id", 0) > 0);
        comments.findViewById(R.id.backBtn).performClick();
        assertTrue(comments.isFinishing());
    }

    @Test
    public void likeAndUnlikeAReviewReloadsTheList() throws Exception {
        CommentListActivity comments = open(CommentListActivity.class, intent(CommentListActivity.class, "book-id", BOOK));
        ListView list = comments.findViewById(R.id.list);
        // A second page is loaded before the like. A reload that appended instead of starting
        // again would leave more than 12 rows.
        list.setSelection(list.getCount() - 1);
        settle();
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.likeButton).performClick();
        settle();
        // the reload starts again from page 1, so no page is listed twice
        assertEquals(12, list.getCount());
        // The first review starts with 0 likes. One tap makes it 1, and a second tap takes it back
        // to 0.
        assertEquals("1", text(list.getChildAt(0).findViewById(R.id.likeCount)));
        list.getChildAt(0).findViewById(R.id.likeButton).performClick();
        settle();
        assertEquals("0", text(list.getChildAt(0).findViewById(R.id.likeCount)));
    }

    static AlertDialog ratingDialog(CommentListActivity comments) {
        // Sends a bare ACTION_UP at (0, 0) instead of performClick, so the dialog is opened by the
        // button's touch handling. The dialog is then found as the latest one shown.
        comments.findViewById(R.id.bottomButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void rateAndCommentPostsTheReview() throws Exception {
        // Uses book 109 instead of BOOK, and expects the user's new review to be the first row
        // once it is posted.
        CommentListActivity comments = open(CommentListActivity.class, intent(CommentListActivity.class, "book-id", 109));
        AlertDialog dialog = ratingDialog(comments);
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(2);
        ((EditText) dialog.findViewById(R.id.commentInput)).setText("Clear\nand simple");
        dialog.findViewById(R.id.btnApply).performClick();
        settle();
        // A valid rating and comment post the review and close the dialog; the line break in the
        // comment is kept in the list row.
        assertFalse(dialog.isShowing());
        android.view.View mine = ((ListView) comments.findViewById(R.id.list)).getChildAt(0);
        assertEquals("Clear\nand simple", text(mine.findViewById(R.id.commentText)));
        assertEquals(2, ((RatingBar) mine.findViewById(R.id.ratingBar)).getRating(), 0);
    }

    @Test
    public void reviewDialogNeedsAStarAndOneTo500Characters() throws Exception {
        // user-rating-point 0 means the user has not rated yet, and the dialog then opens on the
        // five-star title.
        CommentListActivity comments = open(CommentListActivity.class, intent(CommentListActivity.class, "book-id", BOOK, "user-rating-point", 0));
        AlertDialog dialog = ratingDialog(comments);
        assertEquals(app.getString(R.string.title_rating_5), text(dialog.findViewById(R.id.ratingTitle)));
        RatingBar stars = dialog.findViewById(R.id.ratingBar);
        // A rating of 0 is raised to 1, so a review always has at least one star.
        stars.setRating(0);
        assertEquals(1, stars.getRating(), 0);
        assertEquals(app.getString(R.string.title_rating_1), text(dialog.findViewById(R.id.ratingTitle)));
        EditText input = dialog.findViewById(R.id.commentInput);
        // With an empty comment, Apply sets the empty-comment error on the input instead of
        // posting.
        dialog.findViewById(R.id.btnApply).performClick();
        assertEquals(app.getString(R.string.message_comment_empty), input.getError().toString());
        // 501 characters is one over the limit. The counter shows -1 left, and Apply sets the
        // 500-character error and keeps the dialog open.
        input.setText(new String(new char[501]).replace('\0', 'a'));
        assertTrue(text(dialog.findViewById(R.id.countText)).startsWith("-1 "));
        dialog.findViewById(R.id.btnApply).performClick();
        assertEquals(app.getString(R.string.message_comment_500), input.getError().toString());
        assertTrue(dialog.isShowing());
    }
}
