/*
 * Declares an empty class with no fields, constructors or methods.
 */
package vn.obvato.android.view;

public class CustomTabPageIndicator {
}
