package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.lookspanel;

import android.graphics.Bitmap;

/**
 * Decodes val$path off the UI thread into this$0's image view. Both fields must be set before the
 * task runs.
 */
class LookImageViewHolder$1 extends android.os.AsyncTask<Void, Void, Bitmap> {
    LookImageViewHolder this$0;
    String val$path;

    @Override
    protected Bitmap doInBackground(final java.lang.Void... params) {
     return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(final android.graphics.Bitmap bitmap) {
     showBitmap(bitmap);
    }

    protected android.graphics.Bitmap loadBitmap(final java.lang.Void... args0) {
        android.graphics.Bitmap imgOrg = null;
        if (val$path.indexOf("assets://") == 0) {
            java.io.InputStream inputStream = null;
            try {
                inputStream = new java.io.BufferedInputStream(this$0.context.getAssets().open(val$path.substring("assets://".length())));
                imgOrg = android.graphics.BitmapFactory.decodeStream(inputStream);
            } catch (java.io.IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            imgOrg = android.graphics.BitmapFactory.decodeFile(val$path);
        }
        return imgOrg;
    }

    protected void showBitmap(Bitmap bitmap) {
        // A null bitmap falls back to the placeholder.
        if (null != bitmap) {
            this$0.imageView.setImageBitmap(bitmap);
        } else {
            this$0.showPlaceholder();
        }
    }
}
