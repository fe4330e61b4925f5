// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

public interface N_2 {
    void a();
    void b(android.view.View view);
}
