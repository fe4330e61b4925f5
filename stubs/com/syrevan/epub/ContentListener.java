// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

public interface ContentListener {
    long getLength(String base, String path);
    boolean isExists(String base, String path);
    long getLastModified(String base, String path);
    java.io.InputStream getInputStream(String base, String path);
}
