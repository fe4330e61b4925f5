// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

/** A highlight: book a, id b, chapter c, range f:h..g:i, colour j, text k, note l, has note m, date n, style p. */
public class l_2 {
    public int a, b, c, f, g, h, i, j, p;
    public String k, l, n;
    public boolean m;
}
