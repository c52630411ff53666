/*
 * Callback delivering a load success flag and the loaded User.
 */
package water.maken.intefaces;

import water.maken.model.User;

public interface IUserLoader {
        void ReceiveUser(boolean res, User u);
}
