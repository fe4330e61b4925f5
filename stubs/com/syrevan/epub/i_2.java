// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

/** Serves the book files: exists a, plain length b, plain stream c (base = the unpacked book folder). */
public interface i_2 {
    boolean a(String base, String path);
    long b(String base, String path);
    java.io.InputStream c(String base, String path);
}
