/*
 * Robolectric tests that drive HomeActivity and the reader settings screens against a signed-in
 * test backend. The first test launches Home with extras that ask it to download and open book
 * 105. It then checks the reader intent, the unpacked files, the server shelf, the tapped list row
 * and what happens when the reader returns. The second sets options on SettingActivity and
 * destroys it, then rereads the persisted preferences and checks that a new SettingActivity shows
 * the same choices. setUp signs in before every test, so each test starts with a session and a
 * device id.
 */
package com.syrevan.epubtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.syrevan.epubtest.model.VBBookInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.api.ApiClient;
import app.reader.PathHolder;
import vn.obvato.android.utils.CommonUtils;

/** Home's library and the reader settings screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    SkyApplication app;

    @Before
    public void setUp() throws Exception {
        app = (SkyApplication) RuntimeEnvironment.getApplication();
        TestBackend.signIn(app, "home@example.org");
    }

    @Test
    public void downloadsUnpacksRecordsAndOpensABook() throws Exception {
        Intent intent = new Intent(app, HomeActivity.class).putExtra("RETURN_TO_BOOK_DETAIL", true)
                .putExtra("download-open-bookid", 105);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // The condition is that an activity start has been queued; peek leaves that intent in
        // place so the next line can take it.
        TestBackend.settle(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(BookViewActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("book105.epub", reader.getStringExtra("BOOKNAME"));
        // BOOKCODE must equal the code of the first row fetchBooks(0, "") returns, so the download
        // has to write its database row before the reader is started.
        assertEquals(app.database.fetchBooks(0, "").get(0).a, reader.getIntExtra("BOOKCODE", -1));
        // The key must hold a '|' separator; LoginTest splits a book key at '|' and RSA-decrypts
        // the first part.
        assertTrue(reader.getStringExtra("DECRYPTKEY").contains("|"));
        assertTrue(new File(PathHolder.getSharedPath() + "/books/book105/OEBPS/content.opf").exists());
        assertTrue(new File(PathHolder.getSharedPath() + "/covers/book105.jpg").length() > 0);
        // The OR-ed flag makes the check independent of where book 105 sits among the up to 50
        // shelf entries asked for.
        boolean shelved = false;
        for (VBBookInfo book : ApiClient.getInstance(app, CommonUtils.getBaseUrl(app))
                .getBooksByShelf(SkyApplication.session.deviceId, -1, 50, 1, "", "").getBooksList()) {
            shelved |= book.getBookId() == 105;
        }
        assertTrue(shelved);

        // the listed book opens with a tap; back from the reader, Home returns to the book's detail
        ListView list = (ListView) home.findViewById(R.id.bookList);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent tapped = shadowOf(home).getNextStartedActivity();
        assertEquals("book105.epub", tapped.getStringExtra("BOOKNAME"));
        // A RESULT_OK answer from the reader makes Home finish, because it was launched with
        // RETURN_TO_BOOK_DETAIL set to true.
        shadowOf(home).receiveResult(tapped, android.app.Activity.RESULT_OK, new Intent());
        assertTrue(home.isFinishing());
    }

    @Test
    public void readerSettingsAreKeptAcrossRestarts() {
        ActivityController<AppSettingActivity> settings = Robolectric.buildActivity(AppSettingActivity.class).setup();
        settings.get().findViewById(R.id.app_setting_textview_settings).performClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        screen.get().secondCheckBox.setChecked(true);
        screen.get().choiceGroup.check(R.id.thirdChoice);
        screen.get().secondButton.performClick();
        // The screen is fully destroyed, so the checked values must already have been written when
        // secondButton was pressed.
        screen.pause().stop().destroy();

        // Replacing the in-memory settings with a fresh SkySetting read from the private
        // "settings" preferences means the checks below see only what was persisted.
        app.settings = new SkySetting(app.getSharedPreferences("settings", 0));
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertTrue(again.secondCheckBox.isChecked());
        assertEquals(false, ((CheckBox) again.findViewById(R.id.firstCheckBox)).isChecked());
        assertEquals(R.id.thirdChoice, ((RadioGroup) again.findViewById(R.id.choices)).getCheckedRadioButtonId());
        // With thirdChoice checked, the reloaded settings report selectedIndex 1.
        assertEquals(1, app.settings.selectedIndex);
    }
}
