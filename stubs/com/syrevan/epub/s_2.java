// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

public interface s_2 {
    String c(String href);
    void d(K_2 item);
    void e(B_2 parallel);
    java.util.ArrayList f(int chapterIndex, String href);
    void g();
    void h(B_2 parallel);
}
