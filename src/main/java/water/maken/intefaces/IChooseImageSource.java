/*
 * Callback receiving the position of the chosen image source.
 */
package water.maken.intefaces;

public interface IChooseImageSource {
    void onImageSourceSelected(int position);
}
