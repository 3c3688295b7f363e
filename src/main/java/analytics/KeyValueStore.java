/*
 * Holds a single string value that can be read and replaced.
 */
package analytics;

public interface KeyValueStore {
    String getValue();

    void setValue(String value);
}
