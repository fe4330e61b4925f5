// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

/** The navigation points of a book. */
public class v_2 {
    public java.util.ArrayList<u_2> a = new java.util.ArrayList<u_2>();
    public u_2 b(int index) { return a.get(index); }
    public int c() { return a.size(); }
}
