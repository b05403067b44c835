/*
 * Lets the user pick a photo quality from a list and stores the choice in preferences. The dialog
 * finds the list and close button on create and builds a fresh adapter on every start, which reads
 * the stored quality to mark the selected row. A tap does one of three things: it opens the web
 * store, asks for confirmation through an alert, or selects at once. Selecting records the row in
 * a static position, saves the quality and redraws every row, so each holder compares itself to
 * that position. resetQuality pushes SMART_HD through the same confirm-or-select path.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.android.DeviceUtils;
import com.pf.common.utility.ClickGuard;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.PhotoQuality;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.StoreProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPWebStoreHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.List;

import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

public class PhotoQualityDialog extends BaseDialog {
    private RecyclerView qualityList;
    private QualityViewAdapter adapter;

    public PhotoQualityDialog(Activity activity) {
        super(activity, R.layout.dialog_photo_quality);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        setupCloseButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt on every start, so the checked row always matches the quality currently stored
        // in preferences.
        setupAdapter();
    }

    private void initViews() {
        qualityList = (RecyclerView) findViewById(R.id.theGridView);
    }

    private void setupCloseButton() {
        // The host activity must implement ClickGuard.Provider; any other activity makes this cast
        // throw ClassCastException.
        ClickGuard clickGuard = ((ClickGuard.Provider) getActivity()).getClickGuard();
        ImageView closeBtn = (ImageView) findViewById(R.id.aboutBackBtn);
        closeBtn.setOnClickListener(clickGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoQualityDialog.this.dismiss();
            }
        }));
    }

    private void setupAdapter() {
        adapter = new QualityViewAdapter(getActivity(), PhotoQuality.getAvailableQualities());
        qualityList.setAdapter(adapter);
    }

    /**
     * Needs onStart to have run, since the adapter is only created there; the default may still
     * wait on a confirmation alert instead of applying at once.
     */
    public void resetQuality() {
        adapter.applyDefaultQuality();
    }

    private static class QualityViewAdapter extends RecyclerView.Adapter {
        /**
         * Static, so it is shared by every adapter instance and can be read from the static
         * QualityViewHolder; it is -1 when the stored quality is not in the list, and then no row
         * is selected.
         */
        private static int selectedPosition;
        private final Activity activity;
        private final List<PhotoQuality> qualities;
        /**
         * Read from preferences when the adapter is built and kept equal to the stored value by
         * saveQuality.
         */
        private PhotoQuality currentQuality = PreferenceHelper.getPhotoQuality();

        public QualityViewAdapter(Activity activity, List<PhotoQuality> qualities) {
            this.activity = activity;
            this.qualities = qualities;
            selectedPosition = this.qualities.indexOf(currentQuality);
        }

        @Override
        public QualityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Turns the ordinal returned by getItemViewType back into the ViewType that inflates
            // the row layout.
            return ViewType.values()[viewType].createViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindQuality((QualityViewHolder)holder, position);
        }

        public void bindQuality(QualityViewHolder holder, final int position) {
            final PhotoQuality quality = qualities.get(position);
            holder.setLabel(quality.getLabelResId());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The store check runs before the same-row check. Tapping SMART_HD while a
                    // purchase is needed outside China opens the web store every time, even when
                    // SMART_HD is already selected, and changes nothing.
                    if (IAPInfo.getInstance().needsPurchase() &&
                            quality == PhotoQuality.SMART_HD &&
                            !StoreProvider.CURRENT.isChina()) {
                        String guid = IAPWebStoreHelper.buildStoreUrl("setting_photo_quality");
                        ActivityNavigator.openWebStore(activity, guid, 34567, "setting_photo_quality");
                    }
                    else {
                        // Tapping the row that is already selected does nothing, so no alert or
                        // save is repeated.
                        if (selectedPosition == position) {
                            return;
                        }
                        Integer availableKBytes = DeviceUtils.getMemorySizeKb();
                        // Qualities other than ULTRA_HIGH and SMART_HD select at once. Those two
                        // select at once only when ultra high has never failed and the device
                        // reports more than 1153024 KB. For example, 2000000 KB selects directly,
                        // while 1000000 KB or an unknown size (null) shows the confirmation.
                        if ((quality != PhotoQuality.ULTRA_HIGH && quality != PhotoQuality.SMART_HD) ||
                                (!PreferenceHelper.hasUltraHighFailed() &&
                                        availableKBytes != null && availableKBytes > 1153024)) {
                            selectQuality(quality, position);
                        }
                        else {
                            confirmQuality(quality, position);
                        }
                    }
                }
            });
            // Runs on every bind, so after notifyDataSetChanged each row picks up the new
            // selectedPosition.
            holder.updateSelection(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Only the first row can differ: it is HOT if it holds SMART_HD, otherwise NO_BORDER.
            // Every later row uses WITH_BORDER.
            if (position == 0) {
                if (qualities.get(position) == PhotoQuality.SMART_HD) {
                    return ViewType.HOT.ordinal();
                }
                return ViewType.NO_BORDER.ordinal();
            }
            return ViewType.WITH_BORDER.ordinal();
        }

        @Override
        public int getItemCount() {
            return qualities.size();
        }

        private void confirmQuality(final PhotoQuality quality, final int position) {
            // Show the stronger warning if ultra high quality has failed before
            int warningResId = quality == PhotoQuality.SMART_HD ? R.string.setting_smart_hd_warning : R.string.setting_ultra_high_warning;
            // Cancel has no listener, so declining leaves the selection and the stored quality
            // unchanged; only OK reaches selectQuality.
            new AlertDialog.Builder(activity)
                    .applyDefaultStyle()
                    .setMessage(PreferenceHelper.hasUltraHighFailed() ? R.string.setting_ultra_high_warning_failed_once : warningResId)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectQuality(quality, position);
                        }
                    })
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .show();
        }

        /**
         * The position is set before the redraw so that the rebinding triggered by
         * notifyDataSetChanged checks the new row.
         */
        private void selectQuality(PhotoQuality quality, int position) {
            selectedPosition = position;
            saveQuality(quality);
            notifyDataSetChanged();
        }

        private void saveQuality(PhotoQuality quality) {
            currentQuality = quality;
            PreferenceHelper.setPhotoQuality(quality);
        }

        /**
         * SMART_HD's own row gets the check mark; nothing is stored if it is not listed. The threshold
         * is 512 * 1024 * 3 = 1572864 KB, higher than the 1153024 KB used on tap. Unlike a tap, an
         * unknown memory size here selects without asking.
         */
        private void applyDefaultQuality() {
            int position = qualities.indexOf(PhotoQuality.SMART_HD);
            if (position < 0) {
                return;
            }
            Integer availableKBytes = DeviceUtils.getMemorySizeKb();
            if (PreferenceHelper.hasUltraHighFailed() ||
                    (availableKBytes != null && availableKBytes <= 512 * 1024 * 3)) { // > 1.5g, treat it as HD device
                confirmQuality(PhotoQuality.SMART_HD, position);
            }
            else {
                selectQuality(PhotoQuality.SMART_HD, position);
            }
        }

        /**
         * getItemViewType picks a constant by row and onCreateViewHolder looks it up again by
         * ordinal, so the two stay consistent whatever order the constants are in.
         */
        enum ViewType implements RecyclerAdapter.ViewTypeFactory<QualityViewHolder> {
            NO_BORDER {
                @Override
                public QualityViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_with_check_circle_no_div, parent, false);
                    return new QualityViewHolder(view);
                }
            }, WITH_BORDER {
                @Override
                public QualityViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_with_check_circle, parent, false);
                    return new QualityViewHolder(view);
                }
            }, HOT {
                @Override
                public QualityViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_with_check_circle_hot_no_div, parent, false);
                    return new QualityViewHolder(view);
                }
            }
        }

        static class QualityViewHolder extends RecyclerView.ViewHolder {
            public QualityViewHolder(View itemView) {
                super(itemView);
            }

            public void setLabel(int resId) {
                TextView title = (TextView) itemView.findViewById(R.id.bc_selector_left_text);
                title.setText(resId);
            }

            /**
             * The selected state comes from the shared static selectedPosition, not from anything
             * stored in the holder.
             */
            public void updateSelection(int position) {
                if (position == selectedPosition) {
                    itemView.setSelected(true);
                } else {
                    itemView.setSelected(false);
                }
            }
        }
    }
}
