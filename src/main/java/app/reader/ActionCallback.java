/*
 * Callback with a single action method that takes no arguments.
 */
package app.reader;

public interface ActionCallback {
    void onAction();
}
