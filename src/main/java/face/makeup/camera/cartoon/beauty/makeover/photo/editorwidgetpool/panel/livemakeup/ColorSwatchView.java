/*
 * A palette swatch view that shows a shade's color, a mask, an optional gloss overlay and a
 * texture thumbnail, and that can also build a two-texture preview off the main thread. The
 * setters each update one child view and skip it when the layout lacks that child.
 * loadDrawableAsync runs a ColorBitmapLoader on a shared thread pool and posts the resulting
 * DualBitmapDrawable to colorView on the main thread. The subscription is stored both in the
 * view's CompositeDisposable and as a tag on colorView, so a new load or cancelTask can stop a
 * pending one and interrupt its decoding.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData.ColorEntry;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.HairDyeCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.skuset.hairdye.DualBitmapDrawable;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import w.TintableImageView;

public final class ColorSwatchView extends FrameLayout implements Checkable {
    /**
     * One pool for every instance, so preview decoding for a whole list of swatches is bounded by
     * the thread count chosen in createExecutor.
     */
    private static final Scheduler SCHEDULER = Schedulers.from(createExecutor());

    private TextView serialNumberView;
    private TintableImageView maskView;
    private ImageView textureView;
    private View colorView;
    private View glossMaskView;
    /**
     * Copy-on-write because the list is read by callers of getMakeupColors while setMakeupColors
     * may add to it; it is filled once and never cleared here.
     */
    private final List<ColorEntry> colors = new CopyOnWriteArrayList<>();
    /**
     * Holds only the current preview load; loadDrawableAsync clears it before starting another
     * one.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public ColorSwatchView(Context context) {
        this(context, R.layout.color_select_items);
    }

    public ColorSwatchView(Context context, int layoutId) {
        super(context);
        inflateLayout(context, layoutId);
    }

    private void inflateLayout(Context context, int layoutId) {
        // Inflating with this view as root attaches the layout and returns this same view, so
        // every lookup below searches one tree; a missing id leaves its field null, which the
        // setters check for.
        @NonNull View layout = Objects.requireNonNull(
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        ).inflate(layoutId, this);

        maskView = (TintableImageView) layout.findViewById(R.id.colorItemMask);
        colorView = layout.findViewById(R.id.colorItemColor);
        serialNumberView = (TextView) layout.findViewById(R.id.colorItemSerialNumber);
        textureView = layout.findViewById(R.id.colorItemColorTexture);
        glossMaskView = findViewById(R.id.colorGlossMask);
    }

    public void setImage(@NonNull Bitmap bitmap) {
        setImage(new BitmapDrawable(Globals.getInstance().getResources(), bitmap));
    }

    private void setImage(@NonNull Drawable drawable) {
        if (maskView != null) {
            maskView.setImageDrawable(drawable);
            // The tint is applied after the drawable is replaced so that the new image gets tinted
            // as well.
            maskView.applyTint();
        }
    }

    /**
     * Text color is updated even for a null entry (falling back to the default), while the
     * background is only changed for a non-null entry, so a null keeps the previous fill.
     */
    public void setColor(@Nullable ColorEntry color) {
        setTextColorByShadeColor(color);

        if (colorView != null) {
            if (color != null) {
                colorView.setBackgroundColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
            }
        }
    }

    public final void setMaskBitmap(@NonNull final Bitmap bitmap, @ColorInt final int color) {
        if (maskView != null) {
            maskView.setImageBitmap(bitmap);
            // A single-color ColorStateList tints the mask the same way in every view state.
            maskView.setColorFilter(ColorStateList.valueOf(color));
        }
    }

    public final void hideGloss() {
        if (glossMaskView != null) {
            glossMaskView.setVisibility(View.GONE);
        }
    }

    public final void showGloss(@NonNull final Bitmap gloss) {
        if (glossMaskView != null) {
            glossMaskView.setBackground(new BitmapDrawable(glossMaskView.getContext().getResources(), gloss));
            glossMaskView.setVisibility(View.VISIBLE);
        }
    }

    public void loadTexture(@NonNull final Context context, @Nullable final ColorEntry color) {
        // The old texture is cleared first, so a recycled swatch never shows its previous texture
        // while Glide loads the new thumbnail or when no color is given.
        textureView.setImageBitmap(null);

        if (colorView != null) {
            if (color != null) {
                final String path = HairDyeCache.findThumb(color.getTextureId(), color.getTextureSource());

                Glide.with(context)
                    .load(path)
                    .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade()).into(textureView);
            }
        }
    }

    private void setTextColorByShadeColor(@Nullable ColorEntry shadeColor) {
        if (serialNumberView != null) {
            // Gray text (138, 138, 138) is used only when all three channels are at least 230,
            // e.g. (240, 235, 231); one lower channel, as in (240, 229, 250), or a null entry
            // gives -1, which as an ARGB int is opaque white.
            int color = (shadeColor == null
                || shadeColor.getRed() < 230
                || shadeColor.getGreen() < 230
                || shadeColor.getBlue() < 230)
                ? -1 : Color.rgb(138, 138, 138);

            serialNumberView.setTextColor(color);
        }
    }

    /* --------------------------------------------------------
     *                Implementation of Checkable
     * ------------------------------------------------------ */

    @Override
    public void setChecked(boolean checked) {
        // The checked state is stored as the view's selected state, so selector drawables keyed on
        // selection reflect it.
        setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void toggle() {
        setSelected(!isSelected());
    }

    /* --------------------------------------------------------
     *            Methods for the color preview drawable
     * ------------------------------------------------------ */

    void cancelTask() {
        // The tag is set by loadDrawableAsync; disposing it ends the Rx chain, whose doFinally
        // cancels the decoding task.
        @Nullable final Object disposableObj = colorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
        if (disposableObj != null) {
            ((Disposable) disposableObj).dispose();
        }
    }

    void setMakeupColors(@NonNull final Collection<ColorEntry> newColors) {
        // Only the first non-empty assignment takes effect; later calls are ignored while the list
        // holds entries.
        if (colors.isEmpty()) {
            colors.addAll(newColors);
        }
    }

    List<ColorEntry> getMakeupColors() {
        return colors;
    }

    void loadDrawableAsync(@NonNull final List<ColorEntry> newColors) {
        // Clearing disposes any earlier load, so only the latest color list can set the
        // background.
        disposables.clear();
        final FutureTask<Optional<DualBitmapDrawable>> task =
            new FutureTask<>(new ColorBitmapLoader(newColors));

        // The task runs on a pool thread; an absent result is filtered out, so colorView is left
        // as is; doFinally cancels the future on completion or disposal, and the drawable is
        // delivered on the main thread.
        final Disposable disposable = io.reactivex.Observable.fromCallable(() -> loadColorDrawable(task))
            .subscribeOn(SCHEDULER)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .doFinally(() -> cancelFuture(task))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(colorView::setBackground, e -> logLoadFailure(task, e));

        // Kept on colorView so cancelTask can reach the same subscription through the view.
        colorView.setTag(R.id.LiveHairDyeSkuSetDrawableTask, disposable);

        disposables.add(disposable);
    }

    private static Optional<DualBitmapDrawable> loadColorDrawable(
        @NonNull final FutureTask<Optional<DualBitmapDrawable>> task
    ) throws Exception {
        // run() executes the loader synchronously on this pool thread; if the future was cancelled
        // first, run() does nothing and absent is returned instead of calling get().
        task.run();
        if (task.isCancelled()) {
            return Optional.absent();
        } else {
            return task.get();
        }
    }

    private static void cancelFuture(@NonNull final FutureTask<Optional<DualBitmapDrawable>> task) throws Exception {
        // Passing true interrupts the pool thread if the loader is still decoding; once the task
        // has finished this has no effect.
        task.cancel(true);
    }

    private static void logLoadFailure(@NonNull final FutureTask<Optional<DualBitmapDrawable>> task,
                                       @NonNull final Throwable throwable
    ) throws Exception {
        // Failures caused by cancellation are expected when a load is replaced or disposed, so
        // only errors from tasks that were not cancelled are logged.
        if (!task.isCancelled()) {
            Log.e("LiveHairPaletteAdapter", "Prepare drawable failed", throwable);
        }
    }

    private static final class ColorBitmapLoader implements Callable<Optional<DualBitmapDrawable>> {
        private final List<ColorEntry> colors;

        ColorBitmapLoader(final List<ColorEntry> colors) {
            this.colors = colors;
        }

        @Override
        public Optional<DualBitmapDrawable> call() throws Exception {
            // Interruption is checked before and after each blocking decode, so a cancelled load
            // stops at the next step instead of decoding the remaining thumbnail.
            checkInterrupted();

            if (CollectionUtils.isEmpty(colors)) {
                Log.d("LiveHairPaletteAdapter", "No color can be used.");
                return Optional.absent();
            } else {
                // Entry 0 supplies the front bitmap and entry 1 the back bitmap, each decoded from
                // the cached thumbnail path of its texture.
                final Bitmap frontBitmap = BitmapFactory.decodeFile(HairDyeCache.findThumb(colors.get(0).getTextureId(),
                    colors.get(0).getTextureSource()));
                checkInterrupted();

                final Bitmap backBitmap = BitmapFactory.decodeFile(HairDyeCache.findThumb(colors.get(1).getTextureId(),
                    colors.get(1).getTextureSource()));
                checkInterrupted();

                return Optional.of(new DualBitmapDrawable(frontBitmap, backBitmap));
            }
        }

        private static void checkInterrupted() throws InterruptedException {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Task might be canceled.");
            }
        }
    }

    private static Executor createExecutor() {
        final int cpuCount = Runtime.getRuntime().availableProcessors();
        // Twice the core count minus one, e.g. 4 cores give 7 threads and 1 core gives 1; since
        // core and max are equal and the queue is unbounded, extra tasks wait in the queue.
        final int count = cpuCount * 2 - 1;
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(count,
            count,
            10L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new NamedThreadFactory() {
                @NonNull
                @Override
                protected String getNamePrefix() {
                    return "LiveHairDyeSkuSetDrawableExecutor#";
                }
            });
        // With core threads allowed to time out, all threads end after 10 seconds without work, so
        // an idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true);

        return executor;
    }
}
