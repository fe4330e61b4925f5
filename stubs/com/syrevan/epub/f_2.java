// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

public interface f_2 {
    void a(int x, int y, String source);
    void b(int x, int y, String source);
    void c(int x, int y, String href);
    boolean d(int x, int y, String href);
    void e(int x, int y);
    void f(int x, int y, String source);
    void g(int x, int y, String source);
    void h(int x, int y, String href);
}
