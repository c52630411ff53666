/*
 * Comment insertion callback: success, moderation flag, message and the comment HTML.
 */
package water.maken.intefaces;

public interface IInsertComment {
    void commentResult(boolean res, boolean moderation, String msg, String commentHtml);
}
