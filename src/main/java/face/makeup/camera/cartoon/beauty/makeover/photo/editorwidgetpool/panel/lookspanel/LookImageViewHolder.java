/*
 * Drives one look tile in the looks panel: the constructor binds every child view once, and the
 * public setters then switch name, vendor, image, badge and button visibility. Download visuals
 * are a small state machine in which each ViewState subclass applies its look in its constructor
 * and returns the next state from advance(). setState or startDownloading must run before
 * advanceState, because state starts null. The how-to layer, shopping cart and free sample buttons
 * are kept mutually exclusive. ImageDecodeTask decodes an image path off the UI thread and hands
 * the result back to the holder.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.lookspanel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ResourceUtils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.ExpandableViewHolder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.MakeupImageUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLookHowToUnit;

import java.io.File;

public class LookImageViewHolder extends ExpandableViewHolder implements Checkable {
    private static final String TAG = "LookImageViewHolder";

    private View.OnClickListener clickListener = null;

    /**
     * Used by loadHotSale for the Activity check and Glide, and by ImageDecodeTask to open assets.
     */
    Context context;
    ImageView imageView;
    private View shoppingCartButton;
    private View freeSampleButton;
    private View howToLayer;
    private TextView howToText;

    private TextView nameText;
    private TextView vendorNameText;
    private View itemContainer;
    private View moreBtnContainer;
    private View noneContainer;
    private View newIcon;
    private View redIcon;
    private View downloadButton;
    private View downloadProgressContainer;
    private ProgressBar downloadProgress;
    private ImageView hotSaleIcon;
    private ImageView favoriteIcon;
    private View deleteIcon;

    /**
     * Stays null until setState or startDownloading assigns it, so advanceState called before
     * either of them would dereference null.
     */
    private ViewState state;

    public LookImageViewHolder(Context activity, View view, FlexibleAdapter flexibleAdapter) {
        super(view, flexibleAdapter);
        context = activity;
        bindViews(view);
    }

    /**
     * Looks up every child once per holder, so later setters do no view searches; the delete
     * icon's listener is attached here as well.
     */
    private void bindViews(View root) {
        imageView = root.findViewById(R.id.lookPhoto);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        howToLayer = root.findViewById(R.id.makeupHowToLayer);
        howToText = root.findViewById(R.id.makeupHowToText);
        shoppingCartButton = root.findViewById(R.id.item_shopping_cart_button);
        freeSampleButton = root.findViewById(R.id.item_free_sample_button);
        nameText = root.findViewById(R.id.lookItemName);
        vendorNameText = root.findViewById(R.id.lookVendorName);
        itemContainer = root.findViewById(R.id.lookItemContainer);
        moreBtnContainer = root.findViewById(R.id.lookMoreBtnContainer);
        noneContainer = root.findViewById(R.id.lookNoneContainer);
        newIcon = root.findViewById(R.id.lookItemNewIcon);
        redIcon = root.findViewById(R.id.editLookMoreBtnRedIcon);
        downloadButton = root.findViewById(R.id.lookItemDownloadIcon);
        downloadProgressContainer = root.findViewById(R.id.lookItemDownloadProgressContainer);
        downloadProgress = root.findViewById(R.id.lookItemDownloadProgress);
        hotSaleIcon = root.findViewById(R.id.lookHotSaleIcon);
        favoriteIcon = root.findViewById(R.id.lookFavoriteIcon);
        deleteIcon = root.findViewById(R.id.effectDeleteIcon);
        deleteIcon.setOnClickListener(v -> {
            onDeleteClicked(root, v);
        });
    }

    /**
     * A disabled icon ignores clicks. The icon hides itself before the listener runs, and the
     * listener receives the whole item view rather than the icon, so setClickListener must have
     * been called before the first click.
     */
    private void onDeleteClicked(View root, View v) {
        if (!deleteIcon.isEnabled()) {
            return;
        }
        setDeleteIconVisible(false);
        clickListener.onClick(root);
    }

    public void setTitleVisibility(int visibility) {
        nameText.setVisibility(visibility);
    }

    public void setTitle(CharSequence name) {
        nameText.setText(name);
    }

    public void setHighlighted() {
        // Color.parseColor reads these strings as #AARRGGBB, so the highlighted and normal
        // backgrounds share the same partial alpha and differ only in colour.
        nameText.setBackgroundColor(Color.parseColor("#CCF675A0"));
        nameText.setTextColor(ResourceUtils.getColor(R.color.white));
    }

    public void setNormal() {
        nameText.setBackgroundColor(Color.parseColor("#CCFFFFFF"));
        nameText.setTextColor(Color.parseColor("#2D2D2D"));
    }

    /**
     * INVISIBLE rather than GONE keeps the vendor line's space, so tiles with and without a vendor
     * keep the same height; null and empty are treated alike.
     */
    public void setVendorName(CharSequence vendorName) {
        if (null != vendorName && vendorName.length() > 0) {
            vendorNameText.setVisibility(View.VISIBLE);
            vendorNameText.setText(vendorName);
        } else {
            vendorNameText.setVisibility(View.INVISIBLE);
            vendorNameText.setText("");
        }
    }

    public void showPlaceholder() {
        imageView.setImageResource(R.drawable.preloading_preset_s);
    }

    /**
     * Clears the old bitmap first so a recycled holder shows nothing stale while loading, then
     * maps the path to a Uri; store_natural_default is the fallback image.
     */
    public void loadPreviewImage(BitmapLoader bitmapLoader, String previewImagePath) {
        if (null != imageView) {
            imageView.setImageBitmap(null);
            if (previewImagePath.contains("assets://")) {
                MakeupImageUtils.loadImage(Uri.parse(previewImagePath.replace("assets://", "file:///android_asset/")), imageView, R.drawable.store_natural_default);
            } else {
                MakeupImageUtils.loadImage(Uri.fromFile(new File(previewImagePath)), imageView, R.drawable.store_natural_default);
            }
        }
    }

    public void loadMetadataImage(MakeupItemMetadata makeupMetadata, PanelDataCenter.ImageType imageType) {
        if (null != imageView) {
            MakeupImageUtils.loadMakeupImage(makeupMetadata, imageView, imageType, R.drawable.store_natural_default);
        }
    }

    /**
     * The more-button container and the item container are shown as alternatives: exactly one of
     * the two is visible after any call.
     */
    public void setMoreBtnVisible(final boolean isVisible) {
        if (isVisible) {
            moreBtnContainer.setVisibility(View.VISIBLE);
            itemContainer.setVisibility(View.GONE);
        } else {
            moreBtnContainer.setVisibility(View.GONE);
            itemContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the item container but leaves the more-button container as it is.
     */
    public void showNoneState() {
        noneContainer.setVisibility(View.VISIBLE);
        itemContainer.setVisibility(View.GONE);
    }

    public void setNewIconVisible(final boolean isVisible) {
        final int visibility = isVisible ? View.VISIBLE : View.GONE;
        newIcon.setVisibility(visibility);
    }

    public void setDownloadButtonVisible(final boolean isVisible) {
        final int visibility = isVisible ? View.VISIBLE : View.GONE;
        downloadButton.setVisibility(visibility);
    }

    /**
     * Ignored unless the current state is DownloadingState, and values outside 0..100 are dropped,
     * so 150 or -1 change nothing. The first accepted value also reveals the progress container.
     */
    public void setDownloadProgress(final int progress) {
        if (!isDownloading()) {
            return;
        }

        if (progress < 0 || progress > 100) {
            return;
        }

        if (downloadProgressContainer.getVisibility() != View.VISIBLE) {
            downloadProgressContainer.setVisibility(View.VISIBLE);
        }
        downloadProgress.setProgress(progress);
    }

    /**
     * The current state's advance() applies the new visuals and builds the next state, whose
     * constructor may change views again, before the field is reassigned.
     */
    public void advanceState() {
        state = state.advance();
    }

    public boolean isDownloading() {
        return state instanceof DownloadingState;
    }

    public boolean isDownloadCompleted() {
        return state instanceof DownloadCompletedState;
    }

    /**
     * DownloadingState's constructor touches no views, so the download button keeps its current
     * look; the progress container appears on the first setDownloadProgress call.
     */
    public void startDownloading() {
        state = new DownloadingState();
    }

    /**
     * Locked takes priority over downloaded: (false, true) gives LockedState, (true, true) gives
     * DownloadCompletedState and (true, false) gives CanDownloadState.
     */
    public void setState(boolean isUnlocked, boolean isDownloaded) {
        if (!isUnlocked) {
            state = new LockedState();
        } else {
            if (isDownloaded) {
                state = new DownloadCompletedState();
            } else {
                state = new CanDownloadState();
            }
        }
    }

    /**
     * Only ever shows one control, and each setter hides the other two; a type not among these
     * three cases changes nothing.
     */
    public void showButtonType(ConsultationLookHowToUnit.LookButtonType buttonType) {
        switch (buttonType) {
            case HOW_TO:
                setHowToVisible(true);
                break;
            case FREE_GIFT:
                setFreeSampleVisible(true);
                break;
            case SHOPPING_CART:
                setShoppingCartVisible(true);
                break;
        }
    }

    /**
     * The true branch calls the other setters only with false, and their false branches call
     * nothing else, so the mutual hiding cannot recurse. When howToLayer is absent, the call does
     * nothing and the name text is left untouched.
     */
    public void setHowToVisible(Boolean visible) {
        if (null == howToLayer) {
            return;
        }
        if (visible) {
            howToLayer.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.GONE);
            setShoppingCartVisible(false);
            setFreeSampleVisible(false);
        } else {
            howToLayer.setVisibility(View.GONE);
            nameText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Showing the cart calls setHowToVisible(false), which also makes the name text visible again.
     */
    public void setShoppingCartVisible(boolean visible) {
        if (visible) {
            shoppingCartButton.setVisibility(View.VISIBLE);
            setHowToVisible(false);
            setFreeSampleVisible(false);
        } else {
            shoppingCartButton.setVisibility(View.GONE);
        }
    }

    public void setFreeSampleVisible(boolean visible) {
        if (visible) {
            freeSampleButton.setVisibility(View.VISIBLE);
            setHowToVisible(false);
            setShoppingCartVisible(false);
        } else {
            freeSampleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Uses a transparent colour resource to clear whatever Glide last loaded without changing
     * visibility.
     */
    public void clearHotSale() {
        if (hotSaleIcon != null) {
            hotSaleIcon.setImageResource(R.color.transparent);
        }
    }

    /**
     * Loads the hot-sale icon from the given URI, or the default icon if the URI is null.
     */
    public void loadHotSale(final Uri uri) {
        // Loads nothing unless the context is an Activity that ActivityGuard passes, so a holder
        // built with a non-Activity context never shows a hot-sale image.
        if (!(context instanceof Activity) || !ActivityGuard.of((Activity) context).pass()) {
            return;
        }
        if (hotSaleIcon == null) {
            return;
        }
        if (uri == null) {
            Glide.with(context)
                    .load(R.drawable.ico_hot)
                    .into(hotSaleIcon);
        } else {
            Glide.with(context)
                    .load(uri)
                    .into(hotSaleIcon);
        }
    }

    /**
     * INVISIBLE keeps the badge's space in the layout.
     */
    public void setHotSaleVisible(final boolean isVisible) {
        if (hotSaleIcon == null) {
            return;
        }
        hotSaleIcon.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setDeleteIconVisible(boolean isVisible) {
        final int visibility = isVisible ? View.VISIBLE : View.GONE;
        deleteIcon.setVisibility(visibility);
    }

    public void setFavoriteVisible(boolean isVisible) {
        favoriteIcon.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Checked state is stored as the item view's selected flag, so selector drawables in the
     * layout can react to it.
     */
    @Override
    public void setChecked(boolean checked) {
        itemView.setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return itemView.isSelected();
    }

    /**
     * Intentionally empty: checking only changes through setChecked.
     */
    @Override
    public void toggle() {

    }

    /**
     * States are inner classes so their constructors and advance() can reach the holder's views
     * directly.
     */
    private abstract class ViewState {
        public abstract ViewState advance();
    }

    /**
     * Its constructor is empty, so entering this state leaves the views as they were.
     */
    private class DownloadingState extends ViewState {
        private DownloadingState() {
        }

        @Override
        public ViewState advance() {
            Log.d(TAG, "from StateDownloading to StateCanDownload");
            // The state is still Downloading when this runs, so the bar is reset to 0.
            setDownloadProgress(0);
            downloadButton.setVisibility(View.VISIBLE);
            downloadProgressContainer.setVisibility(View.GONE);
            return new CanDownloadState();
        }
    }

    /**
     * Creating this state immediately shows the download icon and hides the progress, so setState
     * and DownloadingState.advance both rely on the constructor for the visuals.
     */
    private class CanDownloadState extends ViewState {
        CanDownloadState() {
            super();
            downloadButton.setBackgroundResource(R.drawable.icon_download);
            downloadButton.setVisibility(View.VISIBLE);
            downloadProgressContainer.setVisibility(View.GONE);
        }

        @Override
        public ViewState advance() {
            Log.d(TAG, "from StateCanDownload to StateDownloading");
            // The state is not yet Downloading here, so the bar is reset directly.
            downloadProgress.setProgress(0);
            downloadButton.setVisibility(View.INVISIBLE);
            downloadProgressContainer.setVisibility(View.VISIBLE);
            return new DownloadingState();
        }
    }

    /**
     * Terminal: advance returns this, so further advanceState calls change nothing.
     */
    private class DownloadCompletedState extends ViewState {
        DownloadCompletedState() {
            super();
            downloadButton.setVisibility(View.INVISIBLE);
            downloadProgressContainer.setVisibility(View.GONE);
        }

        @Override
        public ViewState advance() {
            Log.d(TAG, "from StateDownloadCompleted to StateDownloadCompleted");
            return this;
        }
    }

    /**
     * Also terminal; the lock drawable replaces the download icon on the same button.
     */
    private class LockedState extends ViewState {
        LockedState() {
            super();
            downloadButton.setBackgroundResource(R.drawable.lock_icon);
            downloadButton.setVisibility(View.VISIBLE);
            downloadProgressContainer.setVisibility(View.GONE);
        }

        @Override
        public ViewState advance() {
            Log.d(TAG, "from StateLocked to StateLocked");
            return this;
        }
    }

    /**
     * Decodes imagePath off the UI thread into the holder's image view. Both fields must be set before the
     * task runs.
     */
    static class ImageDecodeTask extends android.os.AsyncTask<Void, Void, Bitmap> {
        LookImageViewHolder holder;
        String imagePath;

        @Override
        protected Bitmap doInBackground(final java.lang.Void... params) {
         return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(final android.graphics.Bitmap bitmap) {
         showBitmap(bitmap);
        }

        /**
         * Returns null when the asset cannot be opened or the data is not decodable, and
         * showBitmap then falls back to the placeholder.
         */
        protected android.graphics.Bitmap loadBitmap(final java.lang.Void... args0) {
            android.graphics.Bitmap imgOrg = null;
            if (imagePath.indexOf("assets://") == 0) {
                java.io.InputStream inputStream = null;
                try {
                    inputStream = new java.io.BufferedInputStream(holder.context.getAssets().open(imagePath.substring("assets://".length())));
                    imgOrg = android.graphics.BitmapFactory.decodeStream(inputStream);
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            // The stream is closed in finally so it is released whether or not
                            // decoding succeeded.
                            inputStream.close();
                        } catch (java.io.IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                imgOrg = android.graphics.BitmapFactory.decodeFile(imagePath);
            }
            return imgOrg;
        }

        /**
         * Runs on the UI thread via onPostExecute, so it is safe to touch the holder's views here.
         */
        protected void showBitmap(Bitmap bitmap) {
            if (null != bitmap) {
                holder.imageView.setImageBitmap(bitmap);
            } else {
                holder.showPlaceholder();
            }
        }
    }
}
