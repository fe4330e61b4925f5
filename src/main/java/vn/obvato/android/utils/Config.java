/*
 * Fixes the build mode that CommonUtils.getBaseUrl reads to RELEASE.
 */
package vn.obvato.android.utils;

public abstract class Config {

    public enum Mode {
        DEVELOPMENT, RELEASE
    }

    public static final Mode mode = Mode.RELEASE;
}
