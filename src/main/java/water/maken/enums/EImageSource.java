/*
 * Int constants that tell camera and gallery image sources apart.
 */
package water.maken.enums;

public  class  EImageSource {
    public final static int CAMERA = 5;
    public final static int GALLERY = 6;
}
