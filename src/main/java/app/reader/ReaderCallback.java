/*
 * Callbacks for a loaded chapter, passed as a b_2 value, and for a clicked link's href.
 */
package app.reader;

public interface ReaderCallback {
	void onChapterLoaded(com.syrevan.epub.b_2 book);
	void onLinkClicked(String href);
}
