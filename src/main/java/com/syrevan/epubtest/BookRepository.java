/*
 * Maps the reader's bookmark, highlight, paging and setting objects to rows through the query,
 * text and exec helpers it inherits. Bookmarks are matched by a position window built in
 * pageMatchArgs, and highlights by six range values built in rangeMatchArgs; both arrays must stay
 * in the order of PAGE_MATCH and RANGE_MATCH. Removal comes in two kinds. The remove and delete
 * calls drop rows, while the save calls set the synced and deleted flags. The unsynced queries
 * include rows flagged deleted, so their deletion reaches the item sent.
 */
package com.syrevan.epubtest;

import android.content.Context;
import android.database.Cursor;

import com.syrevan.epub.l_2;
import com.syrevan.epub.n_2;
import com.syrevan.epub.w_2;
import com.syrevan.epub.z_2;
import com.syrevan.epubtest.model.VBHighlight;

import java.util.ArrayList;

import app.reader.PathHolder;

/**
 * The reader's calls on the local store. A bookmark belongs to a page when it lies in the page's part
 * of the chapter; items without a page count (from the server) match their exact position. A
 * highlight is found by its chapter and text range. Unsynced rows are sent by the reader's sync.
 */
public class BookRepository extends SkyDatabase {
    /**
     * The column order here fixes the cursor indexes used in bookmark() and
     * getUnsyncedBookmarks(); index 6 is deleted.
     */
    private static final String BOOKMARK_COLUMNS = "id, book, chapter, position_in_chapter, position_in_book, created, deleted";
    private static final String HIGHLIGHT_COLUMNS = "id, book, chapter, start_index, start_offset, end_index, end_offset,"
            + " color, text, note, is_note, style, created, deleted";
    private static final String PAGE_MATCH = " book = ? AND chapter = ? AND position_in_chapter >= ? AND position_in_chapter < ?";
    private static final String RANGE_MATCH = " book = ? AND chapter = ? AND start_index = ? AND start_offset = ?"
            + " AND end_index = ? AND end_offset = ?";

    public BookRepository(Context context) {
        super(context);
    }

    public PathHolder loadState() {
        PathHolder state = new PathHolder();
        // Every value falls back to its default when no settings row exists, for example
        // brightness 0.5 on first run.
        state.fontName = getValue("fontName", "Book Fonts");
        state.fontSizeIndex = Integer.parseInt(getValue("fontSizeIndex", "1"));
        state.themeIndex = Integer.parseInt(getValue("themeIndex", "1"));
        state.brightness = Double.parseDouble(getValue("brightness", "0.5"));
        state.rotationLocked = Boolean.parseBoolean(getValue("rotationLocked", "false"));
        return state;
    }

    public void saveState(PathHolder state) {
        setValue("fontName", state.fontName);
        setValue("fontSizeIndex", state.fontSizeIndex);
        setValue("themeIndex", state.themeIndex);
        setValue("brightness", state.brightness);
        setValue("rotationLocked", state.rotationLocked);
    }

    public int toServerId(int bookCode) {
        // Returns -1 when no book has that code or its server_id is NULL.
        return Integer.parseInt(text("SELECT server_id FROM books WHERE code = ?", "-1", bookCode));
    }

    public int getBookCode(int serverId) {
        return Integer.parseInt(text("SELECT code FROM books WHERE server_id = ?", "-1", serverId));
    }

    /**
     * The server's time of the last sync of the book, which goes back with the next change.
     */
    public String getLastSync(int bookCode) {
        // Falls back to "0", the same as the column default, when the book has no row.
        return text("SELECT last_sync FROM books WHERE code = ?", "0", bookCode);
    }

    public void saveTimestamp(int bookCode, String timestamp) {
        exec("UPDATE books SET last_sync = ? WHERE code = ?", timestamp, bookCode);
    }

    public void saveReadingPosition(int bookCode, double position) {
        exec("UPDATE books SET position = ? WHERE code = ?", position, bookCode);
    }

    private static Object[] pageMatchArgs(w_2 page) {
        // With f = 4 and h = 0.25 the window is [0.25 - 1e-9, 0.5 - 1e-9), so a bookmark at 0.3
        // matches and one at 0.5 belongs to the next page. Both ends sit 1e-9 lower, so a stored
        // 0.4999999999 counts for the page that starts at 0.5. When f is not positive, the window
        // is about 2e-9 wide around h, in effect an exact match.
        return new Object[]{page.b, page.c, page.h - 1e-9, page.f > 0 ? page.h + 1.0 / page.f - 1e-9 : page.h + 1e-9};
    }

    public boolean isBookmarked(w_2 page) {
        return findBookmarkId(page) != -1;
    }

    public int findBookmarkId(w_2 page) {
        // Gives -1 when no live bookmark falls in the page's window; when several do, the first
        // row returned wins.
        return Integer.parseInt(text("SELECT id FROM bookmarks WHERE deleted = 0 AND" + PAGE_MATCH, "-1", pageMatchArgs(page)));
    }

    public void addBookmark(w_2 page, int synced) {
        // A created time that is already set is kept; otherwise the current local time is used.
        page.k = page.k != null ? page.k : now();
        page.a = (int) exec("INSERT INTO bookmarks (book, chapter, position_in_chapter, position_in_book, created, synced,"
                + " deleted) VALUES (?, ?, ?, ?, ?, ?, 0)", page.b, page.c, page.h, page.i, page.k, synced);
    }

    public void removeBookmark(int id) {
        // Drops the row outright, so the unsynced query can no longer find it, unlike saveBookmark
        // with deleted set.
        exec("DELETE FROM bookmarks WHERE id = ?", id);
    }

    public void removeBookmarksOnPage(w_2 page) {
        exec("DELETE FROM bookmarks WHERE" + PAGE_MATCH, pageMatchArgs(page));
    }

    public int saveBookmark(w_2 page, int synced, int deleted) {
        Object[] match = pageMatchArgs(page);
        // Varargs cannot mix leading values with an array, so the match values are spread by hand.
        // The call returns the number of rows changed, which is 0 when none lie in the window.
        return (int) exec("UPDATE bookmarks SET synced = ?, deleted = ? WHERE" + PAGE_MATCH, synced, deleted, match[0],
                match[1], match[2], match[3]);
    }

    public ArrayList getBookmarks(int bookCode) {
        ArrayList<w_2> bookmarks = new ArrayList<w_2>();
        Cursor cursor = query("SELECT " + BOOKMARK_COLUMNS + " FROM bookmarks WHERE book = ? AND deleted = 0"
                + " ORDER BY position_in_book", bookCode);
        while (cursor.moveToNext()) {
            bookmarks.add(bookmark(cursor));
        }
        cursor.close();
        return bookmarks;
    }

    private static w_2 bookmark(Cursor cursor) {
        w_2 bookmark = new w_2();
        bookmark.a = cursor.getInt(0);
        bookmark.b = cursor.getInt(1);
        bookmark.c = cursor.getInt(2);
        bookmark.h = cursor.getDouble(3);
        bookmark.i = cursor.getDouble(4);
        bookmark.k = cursor.getString(5);
        return bookmark;
    }

    public ArrayList getUnsyncedBookmarks(int bookCode) {
        ArrayList<VBHighlight> items = new ArrayList<VBHighlight>();
        // There is no deleted filter here: rows flagged deleted are returned too, and they carry
        // the flag through setDelete.
        Cursor cursor = query("SELECT " + BOOKMARK_COLUMNS + " FROM bookmarks WHERE book = ? AND synced = 0", bookCode);
        while (cursor.moveToNext()) {
            w_2 bookmark = bookmark(cursor);
            VBHighlight item = new VBHighlight();
            // The server id is looked up again for every row; every item gets the same id, or -1
            // when the book has no server id.
            item.setBookId(toServerId(bookCode));
            item.setChapterIndex(bookmark.c);
            item.setPagePositionInChapter(bookmark.h);
            item.setPagePositionInBook(bookmark.i);
            item.setCreatedDate(bookmark.k);
            item.setDelete(cursor.getInt(6) != 0);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    private static Object[] rangeMatchArgs(l_2 highlight) {
        // Field order follows the RANGE_MATCH columns: start_index, start_offset, end_index and
        // end_offset come from f, h, g and i, in that order.
        return new Object[]{highlight.a, highlight.c, highlight.f, highlight.h, highlight.g, highlight.i};
    }

    public void addHighlight(l_2 highlight, int synced) {
        // Same rule as for bookmarks: a created time that is already set is kept, otherwise now is
        // used, and the new row id lands in b.
        highlight.n = highlight.n != null ? highlight.n : now();
        highlight.b = (int) exec("INSERT INTO highlights (book, chapter, start_index, start_offset, end_index, end_offset,"
                + " color, text, note, is_note, style, created, synced, deleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
                highlight.a, highlight.c, highlight.f, highlight.h, highlight.g, highlight.i, highlight.j, highlight.k,
                highlight.l, highlight.m ? 1 : 0, highlight.p, highlight.n, synced);
    }

    public int saveHighlight(l_2 highlight, int synced, int deleted) {
        Object[] match = rangeMatchArgs(highlight);
        // Changes only color, note, is_note, style and the two flags. A highlight whose range
        // fields have changed matches no row, and the count is 0.
        return (int) exec("UPDATE highlights SET color = ?, note = ?, is_note = ?, style = ?, synced = ?, deleted = ? WHERE"
                + RANGE_MATCH, highlight.j, highlight.l, highlight.m ? 1 : 0, highlight.p, synced, deleted, match[0],
                match[1], match[2], match[3], match[4], match[5]);
    }

    public void deleteHighlight(l_2 highlight) {
        exec("DELETE FROM highlights WHERE" + RANGE_MATCH, rangeMatchArgs(highlight));
    }

    public n_2 getHighlights(int bookCode) {
        return highlights("book = ? AND deleted = 0", bookCode);
    }

    public n_2 getHighlightsForChapter(int bookCode, int chapterIndex) {
        return highlights("book = ? AND chapter = ? AND deleted = 0", bookCode, chapterIndex);
    }

    private n_2 highlights(String where, Object... args) {
        n_2 list = new n_2();
        Cursor cursor = query("SELECT " + HIGHLIGHT_COLUMNS + " FROM highlights WHERE " + where
                + " ORDER BY chapter, start_index, start_offset", args);
        while (cursor.moveToNext()) {
            list.a.add(highlight(cursor));
        }
        cursor.close();
        return list;
    }

    private static l_2 highlight(Cursor cursor) {
        l_2 highlight = new l_2();
        highlight.b = cursor.getInt(0);
        // Column indexes follow HIGHLIGHT_COLUMNS: the row id goes to b and the book to a, the
        // reverse of the column order.
        highlight.a = cursor.getInt(1);
        highlight.c = cursor.getInt(2);
        highlight.f = cursor.getInt(3);
        highlight.h = cursor.getInt(4);
        highlight.g = cursor.getInt(5);
        highlight.i = cursor.getInt(6);
        highlight.j = cursor.getInt(7);
        highlight.k = cursor.getString(8);
        highlight.l = cursor.getString(9);
        highlight.m = cursor.getInt(10) != 0;
        highlight.p = cursor.getInt(11);
        highlight.n = cursor.getString(12);
        return highlight;
    }

    public ArrayList getUnsyncedHighlights(int bookCode) {
        ArrayList<VBHighlight> items = new ArrayList<VBHighlight>();
        // As with bookmarks, rows flagged deleted are included, and column 13 carries the flag.
        Cursor cursor = query("SELECT " + HIGHLIGHT_COLUMNS + " FROM highlights WHERE book = ? AND synced = 0", bookCode);
        while (cursor.moveToNext()) {
            l_2 highlight = highlight(cursor);
            VBHighlight item = new VBHighlight();
            item.setBookId(toServerId(bookCode));
            item.setChapterIndex(highlight.c);
            item.setStartIndex(highlight.f);
            item.setStartOffset(highlight.h);
            item.setEndIndex(highlight.g);
            item.setEndOffset(highlight.i);
            item.setColor(highlight.j);
            item.setText(highlight.k);
            item.setNoteText(highlight.l);
            item.setNote(highlight.m ? 1 : 0);
            item.setStyle(highlight.p);
            item.setCreatedDate(highlight.n);
            item.setDelete(cursor.getInt(13) != 0);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    public void savePaging(z_2 point) {
        // The (book, chapter, layout) primary key makes a repeat save replace the earlier page
        // count.
        exec("INSERT OR REPLACE INTO pagings (book, chapter, layout, pages) VALUES (?, ?, ?, ?)", point.a, point.c, point.e,
                point.d);
    }

    public z_2 findPaging(z_2 point) {
        String pages = text("SELECT pages FROM pagings WHERE book = ? AND chapter = ? AND layout = ?", null, point.a,
                point.c, point.e);
        if (pages == null) {
            return null;
        }
        // Returns a fresh object with the lookup keys copied and the saved count, leaving the
        // argument untouched.
        z_2 saved = new z_2();
        saved.a = point.a;
        saved.c = point.c;
        saved.e = point.e;
        saved.d = Integer.parseInt(pages);
        return saved;
    }
}
