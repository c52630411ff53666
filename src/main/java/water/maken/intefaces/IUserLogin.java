/*
 * Login callback: result flag, message, User and a cancelUserFromDB flag.
 */
package water.maken.intefaces;

import water.maken.model.User;

public interface IUserLogin {
    void LoginUser(boolean result, String msg, User u, boolean cancelUserFromDB);
}
