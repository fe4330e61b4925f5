/*
 * Exposes one process-wide debug flag, copied once from the logging constant when the class loads.
 */
package app.config;

import vn.obvato.android.utils.Constants;

public class AppConfig {
    public static boolean debug = Constants.ENABLE_LOGGING;
}
