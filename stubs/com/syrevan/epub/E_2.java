// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

public interface E_2 {
    void a(F_2 result);
    void b(F_2 result);
    void c(F_2 result);
}
