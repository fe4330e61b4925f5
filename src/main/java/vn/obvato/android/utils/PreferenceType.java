/*
 * Declares an enum with no constants, so it has no values to use.
 */
package vn.obvato.android.utils;

public enum PreferenceType {
}
