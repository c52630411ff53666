/*
 * Lists the outcomes of a request that loads a page of posts.
 */
package water.maken.enums;

public enum ELoadPostsResult {
    OK,
    OK_NO_MORE_POST,
    TOKEN_EXPIRED,
    ERROR
}
