/*
 * Declares calls to open a book and to stop a download by uId.
 */
package com.syrevan.epubtest;

import com.syrevan.epub.BookInformation;

public interface IOpenBookViewer {
    public void openBook(BookInformation bookInformation);
    public void stopDownload(String uId);
}
