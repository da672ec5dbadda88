/*
 * Checked exception with no fields, message or behaviour of its own.
 */
package mobi.evraren.veriff.views.error;

public class SessionExpiredException extends Exception {
}
