/*
 * Callback reporting whether an image save succeeded, with a message.
 */
package water.maken.intefaces;

public interface ISaveImage {
    void ImageSaved(boolean res, String msg);
}
