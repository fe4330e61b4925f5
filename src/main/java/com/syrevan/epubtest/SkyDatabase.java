/*
 * Wraps one SQLite file, books.db, behind three helpers that every other method calls. query
 * returns a cursor with each argument bound as text. text reads the first column of the first row,
 * or a fallback. exec compiles a statement, binds arguments by Java type and returns a row id or a
 * count. The bookmarks, highlights and pagings tables refer to a book by its local code in their
 * book column, with no constraint tying them to the books table.
 */
package com.syrevan.epubtest;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.syrevan.epub.b_2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The app's one local store: the books on this device, their bookmarks, highlights and page counts,
 * and named settings (the reader's state, the user's token). BookRepository adds the reader's calls.
 */
public class SkyDatabase extends SQLiteOpenHelper {

    public SkyDatabase(Context context) {
        // onCreate runs only when the file does not exist yet.
        super(context, "books.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // server_id UNIQUE is what lets addBook's INSERT OR IGNORE skip a book already recorded;
        // last_sync defaults to '0', like getLastSync's fallback.
        db.execSQL("CREATE TABLE books (code INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER UNIQUE, title TEXT,"
                + " author TEXT, file_name TEXT, decrypt_key TEXT, position REAL DEFAULT 0, last_sync TEXT DEFAULT '0')");
        db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, book INTEGER, chapter INTEGER,"
                + " position_in_chapter REAL, position_in_book REAL, created TEXT, synced INTEGER, deleted INTEGER)");
        db.execSQL("CREATE TABLE highlights (id INTEGER PRIMARY KEY AUTOINCREMENT, book INTEGER, chapter INTEGER,"
                + " start_index INTEGER, start_offset INTEGER, end_index INTEGER, end_offset INTEGER, color INTEGER,"
                + " text TEXT, note TEXT, is_note INTEGER, style INTEGER, created TEXT, synced INTEGER, deleted INTEGER)");
        db.execSQL("CREATE TABLE pagings (book INTEGER, chapter INTEGER, layout TEXT, pages INTEGER,"
                + " PRIMARY KEY (book, chapter, layout))");
        db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Records a downloaded book, or updates the record of the same server book, and returns its code.
     */
    public int addBook(b_2 book, int serverId, String decryptKey) {
        // Server id 42 seen for the first time gets a new code, say 5. A later call for 42 inserts
        // nothing, updates the four columns, keeps position and last_sync, and returns 5 again.
        exec("INSERT OR IGNORE INTO books (server_id) VALUES (?)", serverId);
        exec("UPDATE books SET title = ?, author = ?, file_name = ?, decrypt_key = ? WHERE server_id = ?", book.b, book.c,
                book.d, decryptKey, serverId);
        return book.a = Integer.parseInt(text("SELECT code FROM books WHERE server_id = ?", "-1", serverId));
    }

    /**
     * Book code 0 lists every book; the keyword filters by title.
     */
    public ArrayList<b_2> fetchBooks(int bookCode, String keyword) {
        ArrayList<b_2> books = new ArrayList<b_2>();
        // Parameters arrive as text, so CAST turns '0' into 0 for the show-all test, while code =
        // ? compares numerically through the column's INTEGER affinity. The keyword is wrapped in
        // % for a substring match, % or _ inside it act as wildcards, and rows with a NULL title
        // never match.
        Cursor cursor = query("SELECT code, title, author, file_name, position FROM books WHERE (CAST(? AS INTEGER) = 0 OR code = ?)"
                + " AND title LIKE ? ORDER BY code DESC", bookCode, bookCode, "%" + keyword + "%");
        while (cursor.moveToNext()) {
            b_2 book = new b_2();
            book.a = cursor.getInt(0);
            book.b = cursor.getString(1);
            book.c = cursor.getString(2);
            book.d = cursor.getString(3);
            book.e = cursor.getDouble(4);
            books.add(book);
        }
        cursor.close();
        return books;
    }

    public String getFileName(int bookCode) {
        return text("SELECT file_name FROM books WHERE code = ?", null, bookCode);
    }

    public String getDecryptKey(int bookCode) {
        return text("SELECT decrypt_key FROM books WHERE code = ?", null, bookCode);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public void deleteFile(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion; the
        // delete results are not checked.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteFile(children[i]);
        }
        file.delete();
    }

    public void deleteBookRecord(int bookCode) {
        exec("DELETE FROM books WHERE code = ?", bookCode);
    }

    public void deleteBookmarks(int bookCode) {
        exec("DELETE FROM bookmarks WHERE book = ?", bookCode);
    }

    public void deleteHighlights(int bookCode) {
        exec("DELETE FROM highlights WHERE book = ?", bookCode);
    }

    public void deletePagings(int bookCode) {
        exec("DELETE FROM pagings WHERE book = ?", bookCode);
    }

    public void setUserToken(String token) {
        setValue("userToken", token);
    }

    public void setUserName(String name) {
        setValue("userName", name);
    }

    public void setUserData(String data) {
        setValue("userData", data);
    }

    void setValue(String name, Object value) {
        // Every value is stored as text, and a null value as the string "null".
        exec("INSERT OR REPLACE INTO settings (name, value) VALUES (?, ?)", name, String.valueOf(value));
    }

    String getValue(String name, String fallback) {
        return text("SELECT value FROM settings WHERE name = ?", fallback, name);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    Cursor query(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        return getReadableDatabase().rawQuery(sql, values);
    }

    String text(String sql, String fallback, Object... args) {
        Cursor cursor = query(sql, args);
        // Only the first row is read; a missing row and a NULL first column both give the
        // fallback.
        String value = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : fallback;
        cursor.close();
        return value;
    }

    /**
     * Runs an insert, update or delete; returns the new row id of an insert, else the rows changed.
     */
    long exec(String sql, Object... args) {
        SQLiteStatement statement = getWritableDatabase().compileStatement(sql);
        for (int i = 0; i < args.length; i++) {
            // bindObjectToProgram keeps the Java type: null binds NULL, whole numbers bind as
            // long, decimals as double, Boolean as 1 or 0, byte arrays as blobs, and anything else
            // as its string.
            DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
        }
        // INSERT OR IGNORE and INSERT OR REPLACE also start with INSERT and return a row id, which
        // is -1 when nothing was inserted. A lower-case insert would take the update branch.
        long result = sql.startsWith("INSERT") ? statement.executeInsert() : statement.executeUpdateDelete();
        statement.close();
        return result;
    }
}
