/*
 * Lists the device's books from the local database. When an intent carries a book id, a background
 * task downloads, unpacks and records that book before opening it. onCreate and onNewIntent both
 * pass their intent to download, which removes the id so the same intent object does not start a
 * second download. onResume rebuilds the list each time the screen shows. The list rows and
 * app.books are filled together in showBooks, so a tapped position indexes the matching book.
 * DownloadTask sets book only after every step succeeds, and onFinished reads it to choose between
 * the failure toast and opening the book.
 */
package com.syrevan.epubtest;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syrevan.epub.b_2;
import com.syrevan.epubtest.model.VBBookDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.api.ActivityTask;
import app.reader.DisplayUtils;
import app.reader.PathHolder;
import app.reader.StreamUtils;

/**
 * The books on this device. Given "download-open-bookid" it gets the book's details, downloads the
 * EPUB to downloads/, unpacks it in books/<name>/ with its cover in covers/, records it, tells the
 * server and opens it. A tap on a listed book opens it.
 */
public class HomeActivity extends BaseActivity {
    private SkyApplication app;
    private ListView bookList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (SkyApplication) getApplication();
        inflateContent(R.layout.home_activity);
        bookList = (ListView) findViewById(R.id.bookList);
        bookList.setEmptyView(findViewById(R.id.emptyText));
        bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openBook(app.books.get(position));
            }
        });
        download(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeping the new intent lets onActivityResult read this intent's RETURN_TO_BOOK_DETAIL
        // flag rather than the first one's.
        setIntent(intent);
        download(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showBooks();
    }

    /**
     * Back from the reader, a Home opened for a book returns to that book's detail screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && getIntent().getBooleanExtra("RETURN_TO_BOOK_DETAIL", false)) {
            finish();
        }
    }

    void showBooks() {
        app.books.clear();
        // Code 0 and an empty keyword list every titled book, newest first.
        app.books.addAll(app.database.fetchBooks(0, ""));
        ArrayList<String> rows = new ArrayList<String>();
        for (b_2 book : app.books) {
            rows.add(book.b + "\n" + book.c);
        }
        bookList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    private void download(Intent intent) {
        int bookId = intent.getIntExtra("download-open-bookid", -1);
        if (bookId < 0) {
            return;
        }
        intent.removeExtra("download-open-bookid");
        showProgress();
        app.getTaskQueue().execute(new DownloadTask(bookId));
    }

    /**
     * Opens the book with the reader's launch extras; the reader settings choose its layout.
     */
    void openBook(b_2 book) {
        Intent intent = new Intent(this, BookViewActivity.class);
        intent.putExtra("BOOKCODE", book.a);
        intent.putExtra("BOOKNAME", book.d);
        intent.putExtra("TITLE", book.b);
        intent.putExtra("AUTHOR", book.c != null ? book.c : "");
        intent.putExtra("POSITION", book.e);
        // This is null when the book's row has no key.
        intent.putExtra("DECRYPTKEY", app.database.getDecryptKey(book.a));
        intent.putExtra("DOUBLEPAGED", app.settings.doublePaged);
        intent.putExtra("GLOBALPAGINATION", app.settings.globalPagination);
        intent.putExtra("FULLSCREEN", app.settings.fullscreen);
        intent.putExtra("RTL", app.settings.rightToLeft);
        intent.putExtra("transitionType", app.settings.transitionType);
        startActivityForResult(intent, 1);
    }

    private static void save(String url, File file) throws Exception {
        file.getParentFile().mkdirs();
        InputStream in = new URL(url).openStream();
        OutputStream out = new FileOutputStream(file);
        StreamUtils.copyLarge(in, out);
        out.close();
        in.close();
    }

    class DownloadTask extends ActivityTask {
        int bookId;
        b_2 book;

        DownloadTask(int bookId) {
            super("download-book", HomeActivity.this);
            this.bookId = bookId;
        }

        @Override
        public void doWork() {
            String deviceId = SkyApplication.session.deviceId;
            VBBookDetails details = repository.getBookDetails(deviceId, bookId);
            // Any of these conditions leaves book null, so onFinished shows the download-failed
            // toast.
            if (details == null || details.getResult() != 1 || details.getKey() == null) {
                return;
            }
            // For id 42, under the shared path: downloads/book42.epub, unpacked into books/book42,
            // with the cover at covers/book42.jpg.
            String fileName = "book" + bookId + ".epub";
            String shared = PathHolder.getSharedPath();
            try {
                File epub = new File(shared + "/downloads/" + fileName);
                save(details.getDownloadUrl(), epub);
                File folder = new File(DisplayUtils.normalizePath(shared + "/books/" + fileName));
                // Removes an earlier unpacked copy so no files from it remain beside the new ones.
                app.database.deleteFile(folder);
                ZipInputStream zip = new ZipInputStream(new FileInputStream(epub));
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    File file = new File(folder, entry.getName());
                    // Parent folders are made for every entry; a directory entry's own folder
                    // appears once a file inside it is written.
                    file.getParentFile().mkdirs();
                    if (!entry.isDirectory()) {
                        OutputStream out = new FileOutputStream(file);
                        // ZipInputStream reports end of stream at the end of the current entry, so
                        // this copies only that entry's bytes.
                        StreamUtils.copyLarge(zip, out);
                        out.close();
                    }
                }
                zip.close();
                save(details.getCoverUrl(), new File(shared + "/covers/" + fileName.replace(".epub", ".jpg")));
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
            book = new b_2();
            book.b = details.getName();
            book.c = details.getAuthors() != null ? TextUtils.join(", ", details.getAuthors()) : "";
            book.d = fileName;
            // addBook writes the new or existing local code into book.a, which onFinished uses to
            // reload the row.
            app.database.addBook(book, bookId, details.getKey());
            // The server calls run only after the book is recorded locally, and their results are
            // not checked.
            repository.addToLibrary(deviceId, bookId);
            repository.read(deviceId, bookId);
        }

        @Override
        public void onFinished(Exception exception) {
            hideProgress();
            if (book == null) {
                showToast(getString(R.string.home_download_failed));
                return;
            }
            showBooks();
            // Reloads the book by code to get the full row, including the saved position, before
            // opening the reader.
            openBook(app.database.fetchBooks(book.a, "").get(0));
        }
    }
}
