// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

/** Page information, also a bookmark: id a, book b, chapter c, chapters d, page e of f in the chapter, title g,
 * position in chapter h and in book i, description j, date k, page l of m in the book. */
public class w_2 {
    public int a, b, c, d, e, f, l, m;
    public String g, j, k;
    public double h, i;
}
