/*
 * Shows a horizontal strip of the newest gallery thumbnails. loadThumbnails queries the device's
 * external image store on a PromisedTask, newest first, and gathers up to 10 mini thumbnails. A
 * listener on that task then tells the prepare listener whether there is enough to show. It adds
 * or removes item views until there is one per thumbnail, and gives each the bitmap and the shared
 * click listener. imageCount is written by the background query and read later, when the count is
 * reported.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import w.HorizontalScrollView;

public class GalleryHorizontalViewer extends HorizontalScrollView {
    /* Event Listeners */
    public interface OnPrepareListener{
        void onCountReady(int count);
        void onEmpty();
    }
    private OnPrepareListener prepareListener;
    /* Data members */
    private LinearLayout container;
    private OnClickListener imageClickListener;
    /**
     * The load currently running. Its ArrayList<Bitmap> result is passed to applyThumbnails in the
     * listener below.
     */
    private PromisedTask<Void,Void, ArrayList<Bitmap>> loadTask;

    /**
     * Total row count of the last query, including rows that were never turned into thumbnails. It
     * is reported through onCountReady.
     */
    private int imageCount;

    public GalleryHorizontalViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        // The layout is inflated with this view as parent, and container is the LinearLayout
        // inside it that holds every thumbnail item.
        LayoutInflater inflater = Objects.requireNonNull((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View root =inflater.inflate(R.layout.view_gallery_container, this);
        container = (LinearLayout) root.findViewById(R.id.image_container);
    }

    public void setOnPrepareListener(OnPrepareListener listener){
        this.prepareListener = listener;
    }

    public void setOnImageClickListener(OnClickListener clickListener){
        this.imageClickListener = clickListener;
    }

    public void loadThumbnails() {
        // Drops any earlier load before a new one starts, so only the latest task is kept in
        // loadTask.
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new PromisedTask<Void,Void, ArrayList<Bitmap>>(){
            @Override
            protected ArrayList<Bitmap> run(Void as) {
                ArrayList<Bitmap> thumbnails = new ArrayList<>();
                ContentResolver resolver = Globals.getAppContext().getContentResolver();
                String[] projection = new String[] {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.ImageColumns.BUCKET_ID,
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DATA
                };
                // Sorting by DATE_ADDED descending makes the first rows the most recently added
                // images.
                Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
                if(cursor != null) {
                    imageCount = cursor.getCount();
                    // With fewer than 5 rows nothing is scanned, so an empty list is returned and
                    // the listener ends up calling onEmpty.
                    if (cursor.getCount() >= 5) {
                        while (cursor.moveToNext()) {
                            // A failure while reading one row is swallowed by the catch below, and
                            // the loop moves on to the next row.
                            try {
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                File imgFile = new File(path);
                                // Rows whose DATA path has no parent directory are skipped.
                                if (imgFile.getParent() != null) {
                                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                                    try {
                                        // StackOverflowError is an Error, not an Exception, so the
                                        // outer catch would not stop it. It is caught here,
                                        // logged, and only that row is skipped.
                                        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(Globals.getAppContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                                        thumbnails.add(bitmap);
                                    } catch (StackOverflowError error) {
                                        Log.e("GalleryHorizontalViewer", "android.media.ExifInterface stack overflow");
                                    }
                                    // Stops once 10 entries are collected, so at most 10 item
                                    // views are ever needed.
                                    if(thumbnails.size() == 10){
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    // Closed whether or not the row loop ran.
                    cursor.close();
                }
                return thumbnails;
            }
        }.execute(null);

        loadTask.addListener(new PromisedTask.TaskListener(){
            @Override
            protected void onDone(Object result) {
                applyThumbnails((ArrayList<Bitmap>)result);
            }

            protected void applyThumbnails(ArrayList<Bitmap> thumbnails){
                if (container == null)
                    return;

                // With 5 or fewer thumbnails the existing item views are left untouched and
                // onEmpty is called. Example: 40 images that give 6 thumbnails call
                // onCountReady(40).
                if(thumbnails == null || thumbnails.size() <= 5){
                    if(prepareListener != null){
                        prepareListener.onEmpty();
                    }
                    Log.d("GalleryHorizontalViewer", "Query result is less than 3 and don't show Gallery view");
                    return;
                }else{
                    if(prepareListener != null){
                        prepareListener.onCountReady(imageCount);
                    }
                }

                // Matches the child count to the thumbnail count. Example: 3 children and 10
                // thumbnails give need_more 7, so 7 items are inflated.
                int count = container.getChildCount();
                int need_more = thumbnails.size() - count;
                if(need_more > 0) {
                    for (int i=0;i<need_more;i++){
                        LayoutInflater inflater = Objects.requireNonNull((LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                        // Inflated without attaching and then added, so the item gets the
                        // container's layout params.
                        View item_layout = inflater.inflate(R.layout.view_item_gallery_image, container, false);
                        container.addView(item_layout);
                    }
                }else if(need_more < 0){
                    // Removes |need_more| children, so the child count ends equal to
                    // thumbnails.size().
                    container.removeViews(thumbnails.size() + need_more, Math.abs(need_more));
                }

                // Every item layout must contain R.id.display_image. All images share one click
                // listener, so that listener has to tell items apart by their view.
                for(int i=0;i<thumbnails.size();i++){
                    ImageView view = (ImageView)container.getChildAt(i).findViewById(R.id.display_image);
                    Bitmap bitmap = thumbnails.get(i);
                    view.setImageBitmap(bitmap);
                    view.setOnClickListener(imageClickListener);
                }
            }
        });
    }
}
