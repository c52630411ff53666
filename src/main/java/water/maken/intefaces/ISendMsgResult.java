/*
 * Callback reporting a message send's success flag and text.
 */
package water.maken.intefaces;

public interface ISendMsgResult {
    void OnMsgResult(boolean res, String msg);
}
