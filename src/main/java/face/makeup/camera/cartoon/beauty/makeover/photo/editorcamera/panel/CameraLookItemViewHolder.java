/*
 * Binds one look item in a FlexibleAdapter list: its thumbnail, name, badges and download
 * progress, plus one of three mutually exclusive action areas (how-to layer, shopping cart, free
 * sample). Download display is driven by small state classes whose constructors set the icon, info
 * and progress views. lookState remembers the last state built, so setDownloadProgress ignores
 * updates unless the holder is in DownloadingState. The show methods change the same views without
 * touching lookState. Showing any action area hides the other two, and the how-to layer also swaps
 * places with the name text.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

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
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.unit.CameraUnitDefaults;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLookHowToUnit;

public final class CameraLookItemViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
    private View effectItemView;
    private View effectNoneView;
    private ImageView thumbnailView;
    private View newIconView;
    private TextView thumbNameView;
    public View deleteIconView;
    private View downloadIconView;
    private View progressContainer;
    private ProgressBar progressBar;
    private View infoContainer;
    private ImageView hotSaleIconView;
    private ImageView favoriteIconView;
    private View howToLayer;
    private View shoppingCartButton;
    private View freeSampleButton;
    private ImageView checkIconView;
    /**
     * Last state built by setDownloadState or setStateDownloading; it is null until one of them
     * runs, and isDownloading is then false.
     */
    private LookItemState lookState;
    private final String TAG = "CameraLookItemViewHolder";

    public CameraLookItemViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        super(view, adapter);

        effectItemView = view.findViewById(R.id.effectItem);
        effectNoneView = view.findViewById(R.id.effectNone);
        thumbnailView = (ImageView) view.findViewById(R.id.effectGridPhoto);
        // Center-cropped, showing the placeholder image until a thumbnail is loaded.
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnailView.setImageResource(CameraUnitDefaults.placeholderResId());

        newIconView = view.findViewById(R.id.effectNewIcon);
        thumbNameView = (TextView) view.findViewById(R.id.effectThumbName);

        deleteIconView = view.findViewById(R.id.effectDeleteIcon);
        downloadIconView = view.findViewById(R.id.effectDownloadIcon);
        progressContainer = view.findViewById(R.id.downloadItemProgressContainer);
        progressBar = (ProgressBar) view.findViewById(R.id.downloadItemProgress);
        infoContainer = view.findViewById(R.id.downloadItemInfoContainer);
        hotSaleIconView = (ImageView) view.findViewById(R.id.lookHotSaleIcon);
        favoriteIconView = (ImageView) view.findViewById(R.id.lookFavoriteIcon);
        howToLayer = view.findViewById(R.id.makeupHowToLayer);
        shoppingCartButton = view.findViewById(R.id.item_shopping_cart_button);
        freeSampleButton = view.findViewById(R.id.item_free_sample_button);
        checkIconView = (ImageView) view.findViewById(R.id.effectGridCheck);
    }

    /**
     * Each state applies its views in its constructor and carries no data; only its class is
     * tested later. This one shows the lock icon over a visible info area with progress hidden.
     */
    class LockedState implements LookItemState {
        LockedState() {
            downloadIconView.setBackgroundResource(R.drawable.lock_icon);
            downloadIconView.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }
    }

    class CanDownloadState implements LookItemState {
        CanDownloadState() {
            progressContainer.setVisibility(View.GONE);
            downloadIconView.setBackgroundResource(R.drawable.btn_icon_inplace_download);
            downloadIconView.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same view changes as CanDownloadState, but lookState keeps its old value, so isDownloading
     * is unaffected.
     */
    public void showDownloadReady() {
        progressContainer.setVisibility(View.GONE);
        downloadIconView.setBackgroundResource(R.drawable.btn_icon_inplace_download);
        downloadIconView.setVisibility(View.VISIBLE);
        infoContainer.setVisibility(View.VISIBLE);
    }

    public void showDownloading() {
        // This method does not set lookState, so the bar is reset directly.
        progressBar.setProgress(0);
        downloadIconView.setVisibility(View.INVISIBLE);
        infoContainer.setVisibility(View.INVISIBLE);
        progressContainer.setVisibility(View.VISIBLE);
    }

    class DownloadingState implements LookItemState {
        DownloadingState() {
            // lookState is assigned only after this constructor returns, so the bar is reset
            // directly.
            progressBar.setProgress(0);
            downloadIconView.setVisibility(View.INVISIBLE);
            infoContainer.setVisibility(View.INVISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    class DownloadCompletedState implements LookItemState {
        DownloadCompletedState() {
            downloadIconView.setVisibility(View.INVISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Besides the DownloadCompletedState views, clears the hot-sale image and hides the hot-sale
     * view through setFavoriteVisible.
     */
    public void showDownloadCompleted() {
        downloadIconView.setVisibility(View.INVISIBLE);
        infoContainer.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        clearHotSaleIcon();
        setFavoriteVisible(false);
    }

    /**
     * Passing true shows the none view and hides the item view; both use INVISIBLE, so the layout
     * keeps their space.
     */
    public void setEffectVisible(boolean useNoneEffect) {
        effectItemView.setVisibility(useNoneEffect ? View.INVISIBLE : View.VISIBLE);
        effectNoneView.setVisibility(useNoneEffect ? View.VISIBLE : View.INVISIBLE);
    }

    public void setName(CharSequence name) {
        thumbNameView.setText(name);
    }

    public void loadThumbnail(LookEffectItem item) {
        // Nothing is loaded when the layout has no thumbnail view.
        if (thumbnailView != null) {
            item.loadImage(thumbnailView);
        }
    }

    public void setItemTag(Object tag) {
        thumbnailView.setTag(tag);
    }

    public void setNewIconVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        newIconView.setVisibility(visibility);
    }

    public void setDeleteIconVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        deleteIconView.setVisibility(visibility);
    }

    public void setDownloadProgress(int progress) {
        // Progress is dropped unless lookState is a DownloadingState; calling showDownloading
        // alone does not qualify.
        if (!isDownloading()) {
            return;
        }

        // Values outside 0–100 are ignored; for example, -1 or 101 leave the bar as it was.
        if (progress < 0 || progress > 100) {
            return;
        }

        // Re-shows the progress container if something hid it after the downloading state was set.
        if (progressContainer.getVisibility() != View.VISIBLE) {
            progressContainer.setVisibility(View.VISIBLE);
        }

        progressBar.setProgress(progress);
    }

    public void setStateDownloading() {
        lookState = new DownloadingState();
    }

    public boolean isDownloading() {
        return lookState instanceof DownloadingState;
    }

    public void setDownloadState(LookEffectItem.InPlaceDownloadState state) {
        switch (state) {
            // Any other enum value returns without replacing lookState or touching views.
            default:
                return;
            case LOCKED:
                lookState = new LockedState();
                break;
            case CAN_DOWNLOAD:
                lookState = new CanDownloadState();
                break;
            case DOWNLOADING:
                lookState = new DownloadingState();
                break;
            case DOWNLOAD_COMPLETED:
                lookState = new DownloadCompletedState();
                break;
        }
    }

    public void clearHotSaleIcon() {
        if (hotSaleIconView != null) {
            // Setting a transparent color as the image blanks the icon but leaves its visibility
            // unchanged.
            hotSaleIconView.setImageResource(R.color.transparent);
        }
    }

    public void setFavoriteVisible(boolean visible) {
        // Acts on hotSaleIconView and returns early when the layout has no such view.
        if (hotSaleIconView == null) {
            return;
        }

        hotSaleIconView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void loadHotSaleIcon(Uri hotSaleIconUri) {
        if (hotSaleIconView == null) {
            return;
        }

        // Glide runs only when the activity guard passes; a null Uri loads the bundled hot-sale
        // drawable instead.
        if (ActivityGuard.of(AppContext.from(itemView.getContext())).pass()) {
            if (hotSaleIconUri == null) {
                Glide.with(itemView).load(Integer.valueOf(R.drawable.icon_hotsale)).into(hotSaleIconView);
            } else {
                Glide.with(itemView).load(hotSaleIconUri).into(hotSaleIconView);
            }
        }
    }

    void setFavoriteIconVisible(boolean visible) {
        if (favoriteIconView != null) {
            favoriteIconView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setButtonType(ConsultationLookHowToUnit.LookButtonType buttonType) {
        // Only shows an area, hiding the other two; a type not listed here leaves all three areas
        // as they are.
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

    public void setHowToVisible(boolean visible) {
        if (howToLayer == null) {
            return;
        }

        // Showing the how-to layer hides the name and both buttons; hiding it brings the name
        // back.
        if (visible) {
            howToLayer.setVisibility(View.VISIBLE);
            thumbNameView.setVisibility(View.GONE);
            setShoppingCartVisible(false);
            setFreeSampleVisible(false);
        } else {
            howToLayer.setVisibility(View.GONE);
            thumbNameView.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the how-to layer, which carries the tip as its description. */
    public void showHowTo(String tip) {
        setHowToVisible(true);
        if (howToLayer != null) {
            howToLayer.setContentDescription(tip);
        }
    }

    public void setShoppingCartVisible(boolean visible) {
        if (visible) {
            shoppingCartButton.setVisibility(View.VISIBLE);
            // The false calls never call back into the other setters, so the mutual hiding stops
            // after one level.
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

    public void showVideoCheck() {
        // With the brand preference enabled, the check image is left as it was.
        if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            return;
        }

        checkIconView.setImageResource(R.drawable.image_selector_camera_thumbnail_selected_video);
    }

    public void showImageCheck() {
        if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            return;
        }

        checkIconView.setImageResource(R.drawable.image_selector_camera_thumbnail_selected);
    }

    /**
     * Marker type with no methods; isDownloading uses it only through an instanceof test on
     * lookState.
     */
    interface LookItemState {
    }
}
