package com.syrevan.epubtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library and the reader, from Home's download of a book the backend stand-in built and encrypted. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    SkyApplication app;

    @Before
    public void setUp() throws Exception {
        app = (SkyApplication) RuntimeEnvironment.getApplication();
        TestBackend.signIn(app, "reader@example.org");
    }

    BookViewActivity open(int bookId) throws Exception {
        Intent intent = new Intent(app, HomeActivity.class).putExtra("RETURN_TO_BOOK_DETAIL", true)
                .putExtra("download-open-bookid", bookId);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        TestBackend.settle(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent reader = shadowOf(home).getNextStartedActivity();
        BookViewActivity activity = Robolectric.buildActivity(BookViewActivity.class, reader).setup().get();
        TestBackend.settle(() -> activity.rv.getPageInformation() != null);
        return activity;
    }

    static String page(BookViewActivity activity) {
        return ((TextView) activity.rv.getChildAt(0)).getText().toString();
    }

    @Test
    public void downloadsDecryptsAndOpensTheBook() throws Exception {
        BookViewActivity activity = open(101);
        assertNotNull(activity.rv.getPageInformation());
        System.out.println("PAGE: " + page(activity));
        assertEquals(3, activity.rv.getNumberOfChapters());
    }
}
