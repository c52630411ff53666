/*
 * Callback reporting a user update's success flag and message.
 */
package water.maken.intefaces;

public interface IEditUser {
    void userUpdate(boolean result, String msg);
}
