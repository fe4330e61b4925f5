// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

public interface D_2 {
    String a(int chapterIndex);
    String b(int chapterIndex);
}
