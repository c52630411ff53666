/*
 * Lists the possible outcomes of the app's first installation step.
 */
package water.maken.enums;

public enum EFirstInstallationResult {
    OK,
    PESCASUB_TOKEN_UNAVAILABLE,
    NO_INTERNET
}
