// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

/** Paging information of one chapter: book a, chapter c, pages d, layout key e. */
public class z_2 {
    public int a, c, d;
    public String e;
}
