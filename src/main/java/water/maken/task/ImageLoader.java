/*
 * Image-loading task that shows a progress dialog, runs a background step, and passes the
 * resulting Bitmap to the callback after dismissing the dialog. The background step reads the
 * screen resolution and returns null, so the callback receives null.
 */
package water.maken.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import water.maken.intefaces.IImageLoaded;
import water.maken.tools.Tools;

public class ImageLoader extends AsyncTask<Void, Void, Bitmap> {

    private IImageLoaded callback;
    private Activity     context;
    private String       imagepath;
    private ProgressDialog dialog;
    private double image_prop;

    public ImageLoader(IImageLoaded callback, Activity context, String imagepath, double image_prop) {

        this.callback = callback;
        this.context = context;
        this.imagepath = imagepath;
        this.image_prop = image_prop;
    }

    @Override
    protected void onPreExecute() {

      // Creates and shows the dialog only if this instance has none yet.
      if(dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setTitle("Caricamento");
            dialog.setMessage("caricamento immagine in corso");
            dialog.show();
        }
    }

    protected Bitmap doInBackground(Void... progress) {

         int height = Tools.getScreenResolution(context)[0];

         return null;

    }



    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // Exceptions from dismissing the dialog or from the callback are printed, not rethrown, so
        // a failing callback does not propagate out of onPostExecute.
        try {
            dialog.dismiss();
            callback.ImageLoaded(result);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }



}
