// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

/** A navigation point: title b, chapter index f. */
public class u_2 {
    public String b;
    public int f;
}
