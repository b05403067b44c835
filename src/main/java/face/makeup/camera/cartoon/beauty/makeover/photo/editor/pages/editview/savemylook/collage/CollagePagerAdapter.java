package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.editview.savemylook.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.collageBasicView.CollageTemplateSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The collage pages of the edited photo, one per collage template, for a ViewPager. Each page is
 * rendered off the main thread from the view engine's before (-10) and after (-11) images: the
 * template's photo slots side by side (before first, then after), with the template's frame image
 * (the first PNG in its folder) drawn over them, and saved as a JPEG file. Pages are added at the
 * front or the back; the add listener hears each added page and the finish listener each finished
 * batch.
 */
public class CollagePagerAdapter extends PagerAdapter {

    private static final String TAG = "CollagePagerAdapter";
    private static final long BEFORE_IMAGE_ID = -10L;
    private static final long AFTER_IMAGE_ID = -11L;
    /** The longest side of one photo slot. */
    private static final int MAX_SLOT_SIZE = 1024;

    public enum AddDirection {
        Front,
        Back
    }

    public interface AddListener {
        void onAdapterChanged(@NonNull AddDirection dir);
    }

    public interface OnFinishListener {
        void onFinish();
    }

    /** One rendered page: its template, the file it was saved to and that file's URL. */
    public static final class Collage {
        public final CollageTemplateSource.Template template;
        public final String imagePath;
        public final String imageUrl;

        Collage(CollageTemplateSource.Template template, String imagePath) {
            this.template = template;
            this.imagePath = imagePath;
            this.imageUrl = "file://" + imagePath;
        }
    }

    private final Context context;
    private final List<Collage> collages = new ArrayList<>();
    private final ExecutorService renderer = Executors.newSingleThreadExecutor();
    private final File outputFolder = new File(TempFolderHelper.getTempFolder(), "collage");
    private AddListener addListener;
    private OnFinishListener finishListener;
    private volatile boolean released;
    /** Numbers the rendered files in the process, so an adapter's release deletes only its own. */
    private static final AtomicInteger FILE_INDEX = new AtomicInteger();

    public CollagePagerAdapter(Context context) {
        this.context = context;
    }

    public void setAddListener(AddListener listener) {
        this.addListener = listener;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.finishListener = listener;
    }

    /** Renders a page for each template and adds them in the given direction. */
    public void addItems(AddDirection dir, List<CollageTemplateSource.Template> templates) {
        addTemplates(dir, templates, false);
    }

    /**
     * Renders a page for each template and adds them in the given direction, keeping the
     * templates' order. A ghost look shows the made-up photo in every slot, without the before
     * photo.
     */
    public void addTemplates(final AddDirection dir, List<CollageTemplateSource.Template> templates, final boolean isGhost) {
        final List<CollageTemplateSource.Template> batch = templates != null ? new ArrayList<>(templates) : new ArrayList<>();
        if (dir == AddDirection.Front) {
            // Each page goes to index 0, so the last template is added first.
            Collections.reverse(batch);
        }
        renderer.execute(() -> {
            for (CollageTemplateSource.Template template : batch) {
                if (released) {
                    return;
                }
                final Collage collage = render(template, isGhost);
                if (collage != null) {
                    Globals.runOnUiThread(() -> add(dir, collage));
                }
            }
            Globals.runOnUiThread(this::finishBatch);
        });
    }

    private void add(AddDirection dir, Collage collage) {
        if (released) {
            new File(collage.imagePath).delete();
            return;
        }
        if (dir == AddDirection.Front) {
            collages.add(0, collage);
        } else {
            collages.add(collage);
        }
        notifyDataSetChanged();
        if (addListener != null) {
            addListener.onAdapterChanged(dir);
        }
    }

    private void finishBatch() {
        if (!released && finishListener != null) {
            finishListener.onFinish();
        }
    }

    private Collage render(CollageTemplateSource.Template template, boolean isGhost) {
        final Bitmap after = bitmapOf(AFTER_IMAGE_ID);
        if (after == null) {
            Log.w(TAG, "no edited image for " + template);
            return null;
        }
        final Bitmap before = isGhost ? null : bitmapOf(BEFORE_IMAGE_ID);
        final int slots = Math.max(1, template.imageCount);
        final float scale = Math.min(1f, (float) MAX_SLOT_SIZE / Math.max(after.getWidth(), after.getHeight()));
        final int slotWidth = Math.max(1, Math.round(after.getWidth() * scale));
        final int slotHeight = Math.max(1, Math.round(after.getHeight() * scale));

        final Bitmap page = Bitmap.createBitmap(slotWidth * slots, slotHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(page);
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < slots; i++) {
            final Bitmap photo = i == 0 && slots > 1 && before != null ? before : after;
            canvas.drawBitmap(photo, null, new Rect(i * slotWidth, 0, (i + 1) * slotWidth, slotHeight), paint);
        }
        final Bitmap frame = frameOf(template);
        if (frame != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, page.getWidth(), page.getHeight()), paint);
            frame.recycle();
        }

        outputFolder.mkdirs();
        final File output = new File(outputFolder, "collage_" + FILE_INDEX.getAndIncrement() + ".jpg");
        final boolean saved = Bitmaps.Encoders.JPEG.save(page, output);
        page.recycle();
        if (!saved) {
            Log.w(TAG, "saving the collage failed: " + output);
            return null;
        }
        return new Collage(template, output.getAbsolutePath());
    }

    private static Bitmap bitmapOf(long imageId) {
        final EngineImage image = ViewEngine.getInstance().getImage(imageId);
        final Bitmap bitmap = image != null ? image.getBitmap() : null;
        return bitmap != null && !bitmap.isRecycled() ? bitmap : null;
    }

    /** The first PNG in the template's folder, or null when it has none. */
    private static Bitmap frameOf(CollageTemplateSource.Template template) {
        final File[] files = template.getFolder().listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
        if (files == null || files.length == 0) {
            return null;
        }
        java.util.Arrays.sort(files);
        return BitmapFactory.decodeFile(files[0].getAbsolutePath());
    }

    public Collage getCollage(int position) {
        return collages.get(position);
    }

    public CollageTemplateSource.Template getItem(int position) {
        return position >= 0 && position < collages.size() ? collages.get(position).template : null;
    }

    /** The rendered file of the page, or null for a position outside the pages. */
    public String getImagePath(int position) {
        return position >= 0 && position < collages.size() ? collages.get(position).imagePath : null;
    }

    /** The rendered page decoded from its file, or null when there is no such page or file. */
    public Bitmap getBitmap(int position) {
        final String path = getImagePath(position);
        return path != null ? BitmapFactory.decodeFile(path) : null;
    }

    /** Stops rendering and deletes the rendered files; the adapter shows nothing afterwards. */
    public void release() {
        released = true;
        renderer.shutdownNow();
        for (Collage collage : collages) {
            new File(collage.imagePath).delete();
        }
        collages.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return collages.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(BitmapFactory.decodeFile(collages.get(position).imagePath));
        view.setTag(collages.get(position));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /** Pages move when others are added in front, so each shown page is placed again. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        final int index = collages.indexOf(((View) object).getTag());
        return index >= 0 ? index : POSITION_NONE;
    }
}
