/*
 * Builds the camera's color effect list from the thumbnail paths and effect names supplied by
 * EffectUtility, wrapping each pair in an EffectItem and binding rows through BitmapLoader. Row
 * layouts and the check mark drawable depend on a static CameraPageView set by the constructor and
 * on the consultation brand preference, and both are read while rows are created or bound. A
 * main-thread Handler refreshes all rows when it receives message 1.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.clgpuimage.IBeautyFilter2;
import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.selfie.EffectManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.selfie.EffectUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ColorEffectAdapter extends ItemListAdapter<ColorEffectAdapter.EffectItem, ColorEffectAdapter.EffectViewHolder> {
    public ColorEffectAdapter(Activity activity, CameraPageView cameraPageView) {
        super(activity, Arrays.asList(ViewType.values()));
        kernelHelper = BitmapLoader.getInstance(activity);
        kernelHelper.setCacheEnabled(false);
        // Field initializers have already run at this point, so effectManager is set before
        // createEffectItems uses it.
        effects = createEffectItems(effectManager);
        replaceItems(effects);
        // Stored statically after the items are set, because the enum factories and
        // FilterViewHolder have no adapter instance and read it from here when holders are created
        // or bound.
        cameraController = cameraPageView;
    }

    /**
     * Its callback runs on the main looper, so change notifications happen on the UI thread
     * whichever thread sends the message.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper(), new ColorEffectAdapter.EffectMessageCallback());

    private final EffectManager effectManager = EffectManager.getInstance();

    public List<ColorEffectAdapter.EffectItem> effects;

    private final BitmapLoader kernelHelper;

    /**
     * Shared by all adapters; the one constructed last sets it.
     */
    private static CameraPageView cameraController;


    private static List<ColorEffectAdapter.EffectItem> createEffectItems(EffectManager effectManager) {
        final List<ColorEffectAdapter.EffectItem> effects = new ArrayList<>();
        AbstractList<String> thumbnails = EffectUtility.getAllThumbnails();
        AbstractList<String> fxNames = EffectUtility.getAllLiveEffects();
        // Entries are paired by index, so thumbnail i goes with effect name i; the loop runs over
        // the thumbnail count, so the name list must be at least as long.
        for( int i = 0; i < thumbnails.size(); ++i ){
            effects.add(new ColorEffectAdapter.EffectItem(thumbnails.get(i), fxNames.get(i), effectManager));
        }
        return effects;
    }

    @Override
    public void onBindViewHolder(final ColorEffectAdapter.EffectViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ColorEffectAdapter.EffectItem effectNoneItem = this.getItem2(position);
        holder.bindEffect(effectNoneItem, this.kernelHelper);
    }

    @Override
    public int getItemViewType(int position) {
        return ColorEffectAdapter.ViewType.FILTER.ordinal();
    }

    /**
     * Linear search that returns the position of the first current item whose key equals key, or
     * -1 when none does; key must not be null, since equals is called on it.
     */
    public int indexOfEffect(final String key) {
        int i = 0;
        for (final ColorEffectAdapter.EffectItem filterItem : this.items) {
            if (key.equals(filterItem.getKey())) return i;
            ++i;
        }
        return -1;
    }

    public static class EffectItem implements ItemListAdapter.ListItem {
        private final String thumbnailUrl;
        private final EffectManager.EffectEntry effect;
        private boolean isBasic;

        /**
         * Stays "ORIGINAL" unless the constructor receives one of the two basic names.
         */
        private String effectName = "ORIGINAL";

        public EffectItem(String thumbnail, String fxName, EffectManager effectManager) {
            this.thumbnailUrl = thumbnail;
            // ORIGINAL and NATURAL are not looked up in EffectManager. A bare EffectEntry is made
            // with the thumbnail path as its key, so getKey and indexOfEffect match basic items by
            // thumbnail.
            if (fxName.equals("ORIGINAL") || fxName.equals("NATURAL")) {
                this.effect = new EffectManager.EffectEntry();
                effect.key = thumbnail;
                effectName = fxName;
                isBasic = true;
            } else {
                this.effect = effectManager.findEffect(fxName);
            }
        }

        /**
         * Basic items use localized string resources; the others have their name formatted by
         * EffectManager from the looked-up entry.
         */
        public String getDisplayName() {
            if (isBasic) {
                switch (effectName) {
                    case "ORIGINAL":
                        return Globals.getAppContext().getString(R.string.common_original);
                    case "NATURAL":
                        return Globals.getAppContext().getString(R.string.common_natural);
                    default:
                        return Globals.getAppContext().getString(R.string.common_original);
                }
            } else {
                return EffectManager.formatDisplayName(this.effect, false);
            }
        }

        public String getKey() {
            return this.effect.key;
        }

        /**
         * Both basic items report "Natural"; the others report the entry's detail name, or
         * "Unknown" when the entry, its detail or the name is null.
         */
        public String getFilterName() {
            if (isBasic) {
                return "Natural";
            }
            if (effect!=null && effect.detail != null && effect.detail.name != null) {
                return effect.detail.name;
            }
            return "Unknown";
        }

        /**
         * Basic items return null because their bare entry is not consulted; the others read the
         * mode from the entry's definition.
         */
        public IBeautyFilter2.EffectMode getEffectMode() {
            return !this.isBasic() ? this.effect.definition.getMode() : null;
        }

        public boolean isBasic() {
            return this.isBasic;
        }
    }

    abstract static class EffectViewHolder extends RecyclerAdapter.TriggerEvent {
        abstract void bindEffect(ColorEffectAdapter.EffectItem item, BitmapLoader kernelHelper);


        public EffectViewHolder(View itemView) {
            super(itemView);
        }

        static final class FilterViewHolder extends ColorEffectAdapter.EffectViewHolder {

            /**
             * The child views are looked up once per holder and reused on every bind.
             */
            FilterViewHolder(View itemView) {
                super(itemView);
                this.photoView = (ImageView) this.findChildView(R.id.effectGridPhoto);
                this.nameView = (TextView) this.findChildView(R.id.effectThumbName);
                this.checkView = (ImageView) this.findChildView(R.id.effectGridCheck);
            }

            private final ImageView photoView;
            private final TextView nameView;
            private final ImageView checkView;


            @Override
            void bindEffect(ColorEffectAdapter.EffectItem item, BitmapLoader kernelHelper) {
                kernelHelper.load(item.thumbnailUrl, this.photoView);
                this.nameView.setText(item.getDisplayName());
                // The video variant of the selected-state drawable is used while the shared camera
                // page reports the camera as ready.
                this.checkView.setImageDrawable(ResourceUtils.getDrawable(cameraController.isCameraReady()?R.drawable.image_selector_camera_thumbnail_selected_video:R.drawable.image_selector_camera_thumbnail_selected));
            }
        }

        static final class NoneViewHolder extends ColorEffectAdapter.EffectViewHolder {
            NoneViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bindEffect(ColorEffectAdapter.EffectItem item, BitmapLoader kernelHelper) {
            }
        }
    }

    private final class EffectMessageCallback implements Handler.Callback {
        private EffectMessageCallback() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                ColorEffectAdapter.this.notifyItemsChanged();
            }

            // Only message 1 triggers a full refresh. Returning false lets the Handler's own
            // handleMessage run as well, as Handler.Callback defines.
            return false;
        }
    }

    private enum ViewType implements RecyclerAdapter.ViewTypeFactory<EffectViewHolder> {
        NONE {
            @Override
            public EffectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Both factories take an inflater from the parent's context rather than using the
                // one passed in.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_effect_none, parent, false);
                return new ColorEffectAdapter.EffectViewHolder.NoneViewHolder(view);
            }
        },
        FILTER {
            @Override
            public EffectViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                int resId = cameraController.isCameraReady() ? R.layout.camera_effect_grid_item_video : R.layout.camera_effect_grid_item;
                // The consultation brand layout takes precedence; otherwise the video grid layout
                // is chosen when the camera is ready at the moment the holder is created.
                View view = LayoutInflater.from(parent.getContext()).inflate(QuickLaunchPreferenceHelper.BrandPreference.isConsultation() ? R.layout.item_color_effect_consultation : resId, parent, false);
                return new ColorEffectAdapter.EffectViewHolder.FilterViewHolder(view);
            }
        };
    }
}
