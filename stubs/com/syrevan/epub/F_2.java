// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

/** A search hit: snippet a, chapter f, chapter title g, page h of m, hits so far k, hits in the chapter l. */
public class F_2 {
    public String a, g;
    public int f, h, k, l, m;
}
