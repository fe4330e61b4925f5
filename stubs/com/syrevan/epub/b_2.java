// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

/** A book on the device: code a, title b, author c, file name d, position e. */
public class b_2 {
    public int a;
    public String b, c, d;
    public double e;
}
