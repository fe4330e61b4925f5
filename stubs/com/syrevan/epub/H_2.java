// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

public class H_2 {
    public static boolean j() { return false; }
    public static String f() { return "EPub"; }
}
