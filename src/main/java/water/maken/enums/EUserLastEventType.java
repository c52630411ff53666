/*
 * Lists the kinds of a user's most recent event.
 */
package water.maken.enums;

public enum EUserLastEventType {
    COMMENT,
    VOTE
}
