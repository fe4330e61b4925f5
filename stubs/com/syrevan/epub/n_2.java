// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

/** A list of highlights. */
public class n_2 {
    public java.util.ArrayList<l_2> a = new java.util.ArrayList<l_2>();
    public l_2 b(int index) { return a.get(index); }
    public int c() { return a.size(); }
}
