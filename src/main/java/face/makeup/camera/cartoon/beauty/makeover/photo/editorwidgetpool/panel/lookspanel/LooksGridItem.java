/*
 * Builds one look tile as a standalone FrameLayout that inflates one of two layouts depending on
 * the consultation preference, then binds its children and exposes setters for name, vendor,
 * image, badges and download progress. setImage(String) decodes asset or file paths on a
 * background AsyncTask and posts the bitmap back. Progress updates apply only while the item is in
 * a progress state. The delete icon forwards clicks to the listener set through setClickListener,
 * passing this item.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.lookspanel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pf.common.utility.ActivityGuard;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class LooksGridItem extends FrameLayout implements Checkable {
    private View.OnClickListener clickListener = null;

    /**
     * Kept for the asset lookup in setImage(String); setHotSale reads getContext() instead.
     */
    private Context context;

    private View howToLayer;
    private View shoppingCartButton;
    private View freeSampleButton;
    private TextView howToText;

    private TextView itemNameText;
    private ImageView photoView;
    private TextView vendorNameText;
    private View itemContainer;
    private View moreBtnContainer;
    private View noneContainer;
    private View newIcon;
    private View redIcon;
    private View downloadIcon;
    private View downloadProgressContainer;
    private ProgressBar downloadProgress;
    private ImageView hotSaleIcon;
    private ImageView favoriteIcon;
    private View deleteIcon;

    /**
     * Stored only for callers, who can read it back from getPosition.
     */
    private int position;

    private ItemState state;

    public LooksGridItem(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = Objects.requireNonNull((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        // The preference is read once per item, so toggling it affects only items built
        // afterwards.
        int viewId = QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled() ? R.layout.view_item_look_consultation : R.layout.view_item_look;
        // With a non-null parent, inflate attaches the layout and returns the parent, so childView
        // is this item and lookups through root or through this search the same tree.
        View childView = inflater.inflate(viewId, this);
        bindViews(childView);
    }

    /**
     * Inflates no layout and binds no views; the child views are set up only by the one-argument
     * constructor.
     */
    public LooksGridItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void bindViews(View root) {
        photoView = root.findViewById(R.id.lookPhoto);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        howToLayer = root.findViewById(R.id.makeupHowToLayer);
        howToText = root.findViewById(R.id.makeupHowToText);
        shoppingCartButton = root.findViewById(R.id.item_shopping_cart_button);
        freeSampleButton = root.findViewById(R.id.item_free_sample_button);
        itemNameText = root.findViewById(R.id.lookItemName);
        vendorNameText = root.findViewById(R.id.lookVendorName);
        itemContainer = root.findViewById(R.id.lookItemContainer);
        moreBtnContainer = root.findViewById(R.id.lookMoreBtnContainer);
        noneContainer = root.findViewById(R.id.lookNoneContainer);
        newIcon = root.findViewById(R.id.lookItemNewIcon);
        redIcon = root.findViewById(R.id.editLookMoreBtnRedIcon);
        downloadIcon = root.findViewById(R.id.lookItemDownloadIcon);
        downloadProgressContainer = root.findViewById(R.id.lookItemDownloadProgressContainer);
        downloadProgress = root.findViewById(R.id.lookItemDownloadProgress);
        hotSaleIcon = root.findViewById(R.id.lookHotSaleIcon);
        favoriteIcon = findViewById(R.id.lookFavoriteIcon);
        deleteIcon = findViewById(R.id.effectDeleteIcon);
        deleteIcon.setOnClickListener(this::onDeleteClicked);
    }

    /**
     * A disabled icon ignores the click. Otherwise the icon hides itself and the listener receives
     * this item rather than the icon, so setClickListener must run before the first click.
     */
    private void onDeleteClicked(View view) {
        if (!deleteIcon.isEnabled()) {
            return;
        }
        setDeleteIconVisible(false);
        clickListener.onClick(this);
    }

    public void setName(CharSequence name) {
        itemNameText.setText(name);
    }

    /**
     * INVISIBLE keeps the line's space so tiles line up whether or not a vendor is shown; null and
     * empty strings behave the same.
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

    public void setImage(Bitmap bitmap) {
        photoView.setImageBitmap(bitmap);
    }

    public void setImage(int resId) {
        photoView.setImageResource(resId);
    }

    /**
     * The placeholder is set first, so a null path or a failed decode leaves the preset
     * placeholder visible.
     */
    public void setImage(final String path) {
        showPlaceholder();

        if (null == path) {
            return;
        }

        // SERIAL_EXECUTOR runs these decodes one at a time in submission order, off the UI thread;
        // onPostExecute brings the result back to the UI thread.
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                return loadBitmap(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showBitmap(bitmap);
            }

            protected Bitmap loadBitmap(final Void... params) {
                Bitmap imgOrg = null;
                if (path.indexOf("assets://") == 0) {
                    InputStream inputStream = null;
                    try {
                        inputStream = new BufferedInputStream(context.getAssets().open(path.substring("assets://".length())));
                        imgOrg = BitmapFactory.decodeStream(inputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    imgOrg = BitmapFactory.decodeFile(path);
                }
                return imgOrg;
            }

            // A null bitmap means the open or the decode failed, and the placeholder is shown
            // again.
            protected void showBitmap(Bitmap bitmap) {
                if (null != bitmap) {
                    photoView.setImageBitmap(bitmap);
                } else {
                    showPlaceholder();
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void showPlaceholder() {
        photoView.setImageResource(R.drawable.preloading_preset_s);
    }

    /**
     * A null bitmap simply clears the photo.
     */
    public void setPreviewImage(Bitmap previewImage) {
        if (null != photoView) {
            photoView.setImageBitmap(previewImage);
        }
    }

    public void setMoreBtnVisible(boolean isVisible) {
        if (isVisible) {
            moreBtnContainer.setVisibility(View.VISIBLE);
            itemContainer.setVisibility(View.GONE);
        } else {
            moreBtnContainer.setVisibility(View.GONE);
            itemContainer.setVisibility(View.VISIBLE);
        }
    }

    public void setNewIconVisible(boolean isVisible) {
        final int visibility = isVisible ? View.VISIBLE : View.GONE;
        if (null != newIcon) {
            newIcon.setVisibility(visibility);
        }
    }

    /**
     * Ignored unless the current state is ProgressState, and values outside 0..100 are dropped.
     * The first accepted value makes the progress container visible.
     */
    public void setProgress(final int progress) {
        if (!isProgressState()) {
            return;
        }

        if (progress < 0 || progress > 100) {
            return;
        }

        if (downloadProgressContainer.getVisibility() != VISIBLE) {
            downloadProgressContainer.setVisibility(VISIBLE);
        }
        downloadProgress.setProgress(progress);
    }

    public boolean isProgressState() {
        return state instanceof ProgressState;
    }

    /**
     * Loads the hot-sale icon from the given URI, or the default icon if the URI is null.
     */
    public void setHotSale(final Uri uri) {
        // Glide is started only for an Activity context that ActivityGuard passes; the null-URI
        // fallback here is icon_hotsale.
        final Context context = getContext();
        if (!(context instanceof Activity) || !ActivityGuard.of((Activity) context).pass()) {
            return;
        }
        if (hotSaleIcon == null) {
            return;
        }
        if (uri == null) {
            Glide.with(context)
                    .load(R.drawable.icon_hotsale)
                    .into(hotSaleIcon);
        } else {
            Glide.with(context)
                    .load(uri)
                    .into(hotSaleIcon);
        }
    }

    public void setDeleteIconVisible(boolean isVisible) {
        final int visibility = isVisible ? View.VISIBLE : View.GONE;
        deleteIcon.setVisibility(visibility);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Checked state is stored as this view's selected flag, and toggle does nothing.
     */
    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void toggle() {
    }

    private abstract class ItemState {

    }

    private class ProgressState extends ItemState {

    }
}
