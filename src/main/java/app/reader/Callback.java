/*
 * Callback that signals completion, with no arguments or result.
 */
package app.reader;

public interface Callback {
    public void onDone();
}
