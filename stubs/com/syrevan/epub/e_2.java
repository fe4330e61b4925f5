// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

/** A selection handle: start handle a, x b, centre y c, width d, height e. */
public class e_2 {
    public boolean a;
    public int b, c, d, e;
}
