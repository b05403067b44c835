/*
 * Holds the views of one look cell and switches their visibility for download progress, selection,
 * badges, and the how-to, cart and free-sample controls. Download visuals are driven by
 * LookDownloadState objects: setDownloadState or resetDownloadState creates a state whose
 * constructor rewrites the icon, info and progress views. setDownloadProgress then moves the bar
 * only while the current state is DownloadingState. The how-to, cart and free-sample setters turn
 * the other two off whenever one is turned on. Thumbnails are loaded by the look item itself, and
 * the hot-sale badge is loaded through Glide.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityGuard;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.unit.DefaultThumbnail;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLookHowToUnit;

public final class LookViewHolder extends eu.davidea.viewholders.ExpandableViewHolder {
    private final String tag = "CameraLookItemViewHolder";

    /**
     * This is null until setDownloadState or resetDownloadState runs, so a fresh holder reports
     * isDownloading as false and ignores progress updates.
     */
    private LookDownloadState downloadState;
    public View deleteIcon;

    private TextView thumbName;
    private View newIcon;
    private ImageView gridPhoto;
    private View downloadIcon;
    private View progressContainer;
    private ProgressBar progress;
    private View infoContainer;
    private View shoppingCartButton;
    private View freeSampleButton;
    private ImageView hotSaleIcon;
    private ImageView favoriteIcon;
    private View effectItem;
    private View effectNone;
    private View effectDivider;
    private View howToLayer;
    private ImageView gridCheck;

    public LookViewHolder(View itemView, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        super(itemView, adapter);

        effectItem = itemView.findViewById(R.id.effectItem);
        effectNone = itemView.findViewById(R.id.effectNone);
        effectDivider = itemView.findViewById(R.id.effectDivider);

        // The cell starts center-cropped on the default thumbnail, so it shows an image before
        // loadThumbnail binds the look's own.
        gridPhoto = (ImageView) itemView.findViewById(R.id.effectGridPhoto);
        gridPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        gridPhoto.setImageResource(DefaultThumbnail.getResourceId());

        newIcon = itemView.findViewById(R.id.effectNewIcon);
        thumbName = (TextView) itemView.findViewById(R.id.effectThumbName);
        deleteIcon = itemView.findViewById(R.id.effectDeleteIcon);

        downloadIcon = itemView.findViewById(R.id.effectDownloadIcon);
        progressContainer = itemView.findViewById(R.id.downloadItemProgressContainer);
        progress = (ProgressBar) itemView.findViewById(R.id.downloadItemProgress);
        infoContainer = itemView.findViewById(R.id.downloadItemInfoContainer);

        // findViewById returns null when the layout lacks an id; the methods that use these three
        // views and the how-to layer check for null first, while the other methods assume their
        // views exist.
        hotSaleIcon = itemView.findViewById(R.id.lookHotSaleIcon);
        favoriteIcon = itemView.findViewById(R.id.lookFavoriteIcon);
        howToLayer = itemView.findViewById(R.id.makeupHowToLayer);
        shoppingCartButton = itemView.findViewById(R.id.item_shopping_cart_button);
        freeSampleButton = itemView.findViewById(R.id.item_free_sample_button);

        gridCheck = (ImageView) itemView.findViewById(R.id.effectGridCheck);
    }

    /**
     * Gives the same visuals as CanDownloadState without replacing downloadState, so isDownloading
     * keeps its previous answer.
     */
    public void showCanDownload() {
        progressContainer.setVisibility(View.GONE);
        downloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
        downloadIcon.setVisibility(View.VISIBLE);
        infoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves downloadState as it is, so the bar is reset directly.
     */
    public void showDownloading() {
        progress.setProgress(0);
        downloadIcon.setVisibility(View.INVISIBLE);
        infoContainer.setVisibility(View.INVISIBLE);
        progressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Besides the CompletedState visuals, this also clears and hides the hot-sale badge, and
     * downloadState is left unchanged.
     */
    public void showDownloadCompleted() {
        downloadIcon.setVisibility(View.INVISIBLE);
        infoContainer.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        clearHotSaleIcon();
        setHotSaleVisible(false);
    }

    /** The cell of the item that the panel is showing right now. */
    public void showActive() {
        itemView.setActivated(true);
    }

    public void showInactive() {
        itemView.setActivated(false);
    }

    /** The adapter position the cell was bound for. */
    private Long itemId;

    public void setItemId(Long id) {
        itemId = id;
    }

    public Long getBoundItemId() {
        return itemId;
    }

    /** The first cell stands for "no look" and shows the none view instead of a thumbnail. */
    public void setFirst(boolean isFirst) {
        setEffectNoneVisible(isFirst);
    }

    public void bindItem(LookEffectItem item) {
        loadThumbnail(item);
    }

    /** A flagged (new) item shows the new badge. */
    public void setFlagged(boolean isFlagged) {
        setNewIconVisible(isFlagged);
    }

    /** Neither the download button nor the progress shows. */
    public void showIdle() {
        downloadIcon.setVisibility(View.INVISIBLE);
        progressContainer.setVisibility(View.GONE);
        infoContainer.setVisibility(View.VISIBLE);
    }

    /** The download progress shows in place of the download button. */
    public void showProgress() {
        downloadIcon.setVisibility(View.INVISIBLE);
        progressContainer.setVisibility(View.VISIBLE);
    }

    public void setFavoriteChecked(boolean isChecked) {
        setFavoriteVisible(isChecked);
    }

    /** Shows the shop badge with the shop's image, or the bundled one when there is none. */
    public void setShopThumbnail(Uri uri) {
        loadHotSaleIcon(uri);
        setHotSaleVisible(true);
    }

    public void hideShop() {
        clearHotSaleIcon();
        setHotSaleVisible(false);
    }

    /** Shows the how-to layer for a consultation look; the tip is its spoken description. */
    public void setHowToTip(String tip) {
        setHowToVisible(true);
        if (howToLayer != null) {
            howToLayer.setContentDescription(tip);
        }
    }

    /**
     * Unlike setHowToVisible, this toggles only the layer itself and leaves the name, cart and
     * free-sample views alone.
     */
    public void setConsultVisible(boolean isVisible) {
        if (howToLayer != null) {
            howToLayer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setConsultEnabled(boolean isEnabled) {
        if (howToLayer != null) {
            howToLayer.setEnabled(isEnabled);
        }
    }

    public void setDividerVisibility(int visibility) {
        effectDivider.setVisibility(visibility);
    }

    /**
     * Swaps the look view and the none view; INVISIBLE rather than GONE keeps the hidden one's
     * space in the layout.
     */
    public void setEffectNoneVisible(boolean isVisible) {
        effectItem.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        effectNone.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Passing true hides both the look view and the none view and shows only the divider; passing
     * false shows both views and hides the divider.
     */
    public void setNoneAndDividerVisible(boolean isVisible) {
        effectItem.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        effectNone.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        effectDivider.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setThumbNameVisibility(int visibility) {
        thumbName.setVisibility(visibility);
    }

    public void setThumbName(CharSequence thumbnailName) {
        thumbName.setText(thumbnailName);
    }

    public void loadThumbnail(LookEffectItem item) {
        if(gridPhoto != null) {
            // Marks the item the view now shows, so a late image of an earlier item is dropped.
            gridPhoto.setTag(R.id.effectGridPhoto, item);
            item.loadImage(gridPhoto);
        }
    }

    /**
     * Writes the view's plain tag, which is separate from the keyed effectGridPhoto tag that
     * loadThumbnail sets.
     */
    public void setThumbTag(Object tag) {
        gridPhoto.setTag(tag);
    }

    public void setNewIconVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so the badge frees its space when hidden.
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        newIcon.setVisibility(visibility);
    }

    public void setDownloadProgress(int downloadProgress) {
        // Updates that arrive before the holder is in DownloadingState are dropped; for example,
        // after setDownloadState(CAN_DOWNLOAD), a call with 40 changes nothing.
        if (!isDownloading()) {
            return;
        }

        // Ignore values outside the 0..100 percent range.
        if(downloadProgress < 0 || downloadProgress > 100) {
            return;
        }

        // Shows the bar again if another call such as showIdle hid it while the state stayed
        // downloading.
        if(progressContainer.getVisibility() != View.VISIBLE) {
            progressContainer.setVisibility(View.VISIBLE);
        }
        progress.setProgress(downloadProgress);
    }

    public void resetDownloadState() {
        // Enters DownloadingState afresh, so the bar returns to 0, the progress shows, and later
        // setDownloadProgress calls are accepted.
        downloadState = new DownloadingState();
    }

    public boolean isDownloading() {
        return downloadState instanceof DownloadingState;
    }

    public void setDownloadState(LookEffectItem.InPlaceDownloadState lookEffectItemDownloadState) {
        // Each call builds a new state object whose constructor applies its visuals at once; a
        // value with no case keeps the old state, and a null argument makes the switch throw a
        // NullPointerException.
        switch (lookEffectItemDownloadState) {
            case LOCKED:
                downloadState = new LockedState();
                break;
            case CAN_DOWNLOAD:
                downloadState = new CanDownloadState();
                break;
            case DOWNLOADING:
                downloadState = new DownloadingState();
                break;
            case DOWNLOAD_COMPLETED:
                downloadState = new CompletedState();
                break;
        }
    }

    public void clearHotSaleIcon() {
        if (hotSaleIcon != null) {
            // Paints a transparent color so the previous badge image no longer shows.
            hotSaleIcon.setImageResource(R.color.transparent);
        }
    }

    public void setHotSaleVisible(boolean isVisible) {
        if (hotSaleIcon == null)
            return;

        hotSaleIcon.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void loadHotSaleIcon(Uri uri) {
        if (hotSaleIcon == null)
            return;

        // Glide loads the badge only when the guard on the cell's activity passes; otherwise no
        // load starts and the badge keeps whatever it showed.
        ActivityGuard guard = ActivityGuard.of(AppContext.toActivity(this.itemView.getContext()));
        if (guard.pass()) {
            // Fall back to the bundled hot-sale icon when no URI is given.
            if (uri == null) {
                Glide.with(this.itemView)
                        .load(Integer.valueOf(R.drawable.ico_hot))
                        .into(hotSaleIcon);
            } else {
                Glide.with(this.itemView)
                        .load(uri)
                        .into(hotSaleIcon);
            }
        }
    }

    void setFavoriteVisible(boolean isVisible) {
        if (favoriteIcon != null) {
            favoriteIcon.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void showButtonType(ConsultationLookHowToUnit.LookButtonType lookButtonType) {
        // The chosen setter hides the other two controls; a type with no case changes nothing.
        switch (lookButtonType) {
            case FREE_GIFT:
                setFreeSampleVisible(true);
                break;
            case HOW_TO:
                setHowToVisible(true);
                break;
            case SHOPPING_CART:
                setShoppingCartVisible(true);
                break;
        }
    }

    public void setHowToVisible(boolean isVisible) {
        // With no how-to layer, the call returns early, so the name keeps its visibility too.
        if (howToLayer == null)
            return;

        if (isVisible) {
            howToLayer.setVisibility(View.VISIBLE);
            thumbName.setVisibility(View.GONE);
            // Passing false to the other setters only hides their button, so these calls never
            // recurse back here.
            setShoppingCartVisible(false);
            setFreeSampleVisible(false);
        } else {
            howToLayer.setVisibility(View.GONE);
            thumbName.setVisibility(View.VISIBLE);
        }
    }

    public void setShoppingCartVisible(boolean isVisible) {
        // Showing the cart calls setHowToVisible(false), which also makes the name visible when
        // the how-to layer exists.
        if (isVisible) {
            shoppingCartButton.setVisibility(View.VISIBLE);
            setHowToVisible(false);
            setFreeSampleVisible(false);
        } else {
            shoppingCartButton.setVisibility(View.GONE);
        }
    }

    public void setFreeSampleVisible(boolean isVisible) {
        if (isVisible) {
            freeSampleButton.setVisibility(View.VISIBLE);
            setHowToVisible(false);
            setShoppingCartVisible(false);
        } else {
            freeSampleButton.setVisibility(View.GONE);
        }
    }

    // Each state applies its visuals when it is created.
    interface LookDownloadState {
    }

    class LockedState implements LookDownloadState {
        LockedState() {
            // Shows the lock drawable in the download button's place, and the progress stays
            // hidden.
            downloadIcon.setBackgroundResource(R.drawable.lock_icon);
            downloadIcon.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }
    }

    class CanDownloadState implements LookDownloadState {
        CanDownloadState() {
            progressContainer.setVisibility(View.GONE);
            downloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
            downloadIcon.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
        }
    }

    class DownloadingState implements LookDownloadState {
        DownloadingState() {
            // This runs before the new state is assigned, so isDownloading() still reports the
            // previous state here; the bar is reset directly.
            progress.setProgress(0);
            downloadIcon.setVisibility(View.INVISIBLE);
            infoContainer.setVisibility(View.INVISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    class CompletedState implements LookDownloadState {
        CompletedState() {
            downloadIcon.setVisibility(View.INVISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }
    }

    public void setSelectedVideoThumb() {
        // While the brand preference is enabled, the check image is left as it was.
        if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            return;
        }
        gridCheck.setImageResource(R.drawable.image_selector_camera_thumbnail_selected_video);
    }

    public void setSelectedThumb() {
        // Same rule as the video variant: an enabled brand preference leaves the check image
        // unchanged.
        if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            return;
        }
        gridCheck.setImageResource(R.drawable.image_selector_camera_thumbnail_selected);
    }
}
