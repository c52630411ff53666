/*
 * Single-method callback that receives a success flag and a file path.
 */
package net_utils.maken.com.netutils.interfaces;

public interface IRestImageDownload {
    void onDownload(boolean success, String filePath);
}
