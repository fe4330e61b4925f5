/*
 * A name and a value, both exposed as strings.
 */
package params;

public interface NameValueParam {
    String getName();

    String getValue();
}
