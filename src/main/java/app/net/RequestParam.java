/*
 * Immutable name and value pair for request parameters; both are fixed at construction and only
 * read back through the NameValueParam getters.
 */
package app.net;

import params.NameValueParam;

public class RequestParam implements NameValueParam {
    private final String name;
    private final String value;

    public RequestParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
