/*
 * Keeps the installation token in a static field backed by Settings, so saves and invalidations
 * reach both, and getToken reads Settings only while the field is null.
 */
package water.maken.model;

import water.maken.emozioni.R;
import water.maken.tools.Settings;

public class Token  {
    private static String token;

    public static void saveToken(String token)
    {
        Settings.getIstance().setString(R.string.id_installation, token);
        Token.token = token;
    }

    public static void invalidateToken()
    {
        Settings.getIstance().setString(R.string.id_installation, null );
        Token.token = null;
    }

    public static String getToken()
    {
        if (Token.token != null)
            return Token.token;
        Token.token  = Settings.getIstance().getString(R.string.id_installation, null);
        return token;
    }



}
