/*
 * Holds a single integer constant, SELECT_MAP, set to 2.
 */
package water.maken.constats;

public class MapConstants {

    public static final int SELECT_MAP = 2;

}
