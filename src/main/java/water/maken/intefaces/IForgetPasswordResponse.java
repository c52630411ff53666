/*
 * Callback reporting a forgotten-password request's success flag and message.
 */
package water.maken.intefaces;

public interface IForgetPasswordResponse {
    void ForgetPassword(boolean result, String msg);
}
