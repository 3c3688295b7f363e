/*
 * Supplies two strings on request: an identifier and a token.
 */
package analytics;

public interface IdProvider {
    String getIdentifier();

    String getToken();
}
