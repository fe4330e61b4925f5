/*
 * Assembles JSON object text by hand, either from name/value pairs or by joining ready-made member
 * fragments. Both methods add only the braces and the comma separators.
 */
package app.api;

import java.util.Iterator;
import java.util.List;

import params.NameValueParam;

public abstract class JsonBuilder {

    /**
     * Names are quoted but not escaped, and values are appended as their string form, so each
     * value must already be JSON text. Pairs (id, 5) and (title, "\"x\"") give
     * {"id":5,"title":"x"}; an empty list gives {}.
     */
    public static String buildJsonFromPairs(List list) {
        StringBuilder builder = new StringBuilder("{");
        boolean first = true;
        Iterator iterator = list.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                builder.append("}");
                return builder.toString();
            }
            NameValueParam param = (NameValueParam) iterator.next();
            if (!first) {
                builder.append(",");
            } else {
                first = false;
            }
            builder.append("\"" + param.getName() + "\"");
            builder.append(":");
            builder.append(param.getValue());
        }
    }

    /**
     * Each part must be a complete member such as "\"a\":1". The parts "\"a\":1" and "\"b\":2"
     * give {"a":1,"b":2}, and no parts give {}.
     */
    public static String buildJsonFromStrings(String... parts) {
        StringBuilder builder = new StringBuilder("{");
        boolean first = true;
        int j = 0;
        while (true) {
            if (j >= parts.length) {
                builder.append("}");
                return builder.toString();
            }
            String part = parts[j];
            if (!first) {
                builder.append(",");
            } else {
                first = false;
            }
            builder.append(part);
            j++;
        }
    }
}
