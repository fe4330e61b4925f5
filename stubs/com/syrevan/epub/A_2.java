// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

public interface A_2 {
    void a(q_2 event);
    void b(int value);
    void c(int value);
    java.util.ArrayList d(int chapterIndex, int searchIndex);
    String e(int chapterIndex, int searchIndex);
    void f(int value);
    void g(z_2 chapterPoint);
    void h(int pageNumber, int pageCount, String reference);
    int i(z_2 chapterPoint);
    z_2 j(z_2 chapterPoint);
    void k(int value);
}
