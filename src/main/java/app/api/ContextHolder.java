/*
 * Base class that keeps an Android Context for its subclasses.
 */
package app.api;

import android.content.Context;

public abstract class ContextHolder {
    protected Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
