/*
 * Shows the live-camera makeup categories as a list of icon-and-title items in a RecyclerView
 * backed by a FlexibleAdapter, and tells cameraSettings which category the user tapped. The view
 * is inflated in onCreateView, and onActivityCreated then adjusts margins and builds the adapter.
 * If no categories were set before that, the list is the defaults filtered by what cameraSettings
 * offers, and a stored eyebrow flag is read in the background to decide whether the eyebrow item
 * shows a red dot. The first eyebrow tap hides that dot and stores the flag, so later visits start
 * without it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.BeautyMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCategoryCtrl.LiveCategory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public class LiveMakeupMenuPanel extends LiveBaseFragment implements FlexibleAdapter.OnItemClickListener {
    /**
     * Static, so every instance shares it; bindHolder reads it to pick the icon border, but
     * setVideoMode only rebinds this instance's adapter.
     */
    private static boolean videoMode;
    private RecyclerView recyclerView;
    private FlexibleAdapter<LiveMakeupItem> adapter;
    /**
     * Click positions index straight into this list, and the adapter is built from it, so the two
     * must stay in the same order.
     */
    private List<LiveMakeupItem> items;
    /**
     * True once the eyebrow prompt counts as seen, either from the stored preference or from a tap
     * in this session.
     */
    private boolean eyeBrowPromptShown;
    private View rootView;
    /**
     * The order here sets the menu order: setupRecycler filters with retainAll, which keeps this
     * order and drops whatever cameraSettings does not list.
     */
    public static final List<LiveCategory> defaultCategories = ImmutableList.of(
            LiveCategory.FOUNDATION,
            LiveCategory.BLUSH,
            LiveCategory.LIP_COLOR,
            LiveCategory.EYE_LINER,
            LiveCategory.EYELASHES,
            LiveCategory.EYE_SHADOW,
            LiveCategory.EYE_BROW,
            LiveCategory.EYE_CONTACT,
            LiveCategory.CONTOUR,
            LiveCategory.HIGHLIGHT
    );


    public boolean isSupported() {
        return true;
    }

    @Override
    public String getLogTag() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_live_cam_makeup_menu, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both steps rely on rootView from onCreateView, and adjustMargins casts its layout
        // params, which exist because the view was inflated against its container.
        adjustMargins();
        setupRecycler();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public View getPanelView() {
        // Stays null until setupRecycler finishes, and stays null if the activity guard stops it,
        // so show and isShowing check for null.
        return recyclerView;
    }

    @Override
    public void show() {
        final View panel = getPanelView();
        if (panel != null) {
            panel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isShowing() {
        return isAdded() && !isHidden() && getPanelView() != null && getPanelView().isShown();
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        return hasMeetingInfo ? VideoConsultationPanelButtonUnit.Type.NO_BUTTON : VideoConsultationPanelButtonUnit.Type.NONE;
    }

    @Override
    public void onPanelShown() {
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {

    }

    /**
     * notifyDataSetChanged rebinds every item, so each icon border is redrawn for the new mode.
     */
    public void setVideoMode(boolean video) {
        videoMode = video;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Always builds a new list. If the adapter already exists it receives the list; otherwise
     * setupRecycler picks it up later, and an empty list there is replaced by the defaults.
     */
    public void setCategories(List<LiveCategory> categories) {
        items = new ArrayList<>();
        for (LiveCategory category : categories) {
            items.add(new LiveMakeupItem(category));
        }
        if (adapter != null) {
            adapter.updateDataSet(items, false);
        }
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // The click guard decides whether this tap reaches onCategoryClicked at all.
        support.getClickGuard()
                .wrap(view2 -> onCategoryClicked(position, view2))
                .onClick(view);
        return false;
    }

    private void onCategoryClicked(int position, View view) {
        // The eyebrow bookkeeping runs before the category is handed on, so the red dot is cleared
        // even if the selection changes panels.
        onEyeBrowSelected(items, position);
        this.cameraSettings.onCategorySelected(items.get(position).getCategory());
    }

    // Reads the stored eyebrow flag off the main thread and applies it to the red dots.
    private void loadEyeBrowState(final Iterable<LiveMakeupItem> items) {
        // The preference is read on the io scheduler and applied on the main thread; the
        // disposable is handed to support so the subscription can be dropped with the fragment.
        support.addDisposable(Single.fromCallable(LiveMakeupMenuPanel::readEyeBrowFlag)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(enableIts -> updateEyeBrows(items, enableIts), RxSchedulers.ON_ERROR));
    }

    private static Boolean readEyeBrowFlag() throws Exception {
        return PreferenceHelper.isLiveEyeBrowClicked();
    }

    /**
     * A stored true marks the prompt as seen and hides the eyebrow dot, while false shows it. The
     * result can arrive after the adapter already shows the items, so they are rebound.
     */
    private void updateEyeBrows(Iterable<LiveMakeupItem> items, Boolean enableIts) throws Exception {
        eyeBrowPromptShown = enableIts;
        for (LiveMakeupItem item : items) {
            switch (item.category) {
                case EYE_BROW:
                    item.setRedDotVisible(!eyeBrowPromptShown);
                    break;
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Acts only on the first eyebrow tap while the prompt is unseen: it sets the flag, hides the
     * dot, rebinds and persists. Later taps and other categories do nothing here.
     */
    private void onEyeBrowSelected(List<LiveMakeupItem> items, int position) {
        if (!eyeBrowPromptShown && LiveCategory.EYE_BROW == items.get(position).category) {
            eyeBrowPromptShown = true;
            items.get(position).setRedDotVisible(false);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            PreferenceHelper.setLiveEyeBrowClicked();
        }
    }

    private void setupRecycler() {
        // Bails out while the activity or fragment cannot be used, which leaves the adapter and
        // recyclerView unset.
        if (!ActivityGuard.all(ActivityGuard.forActivity(getActivity()), ActivityGuard.forFragment(this)).pass()) {
            return;
        }

        // Items given earlier through setCategories are kept as they are, and their eyebrow state
        // is not loaded, so no red dot appears on them.
        if (CollectionUtils.isEmpty(items)) {
            // For example, if cameraSettings lists HAIR, EYE_BROW and BLUSH, the result is [BLUSH,
            // EYE_BROW]: HAIR is not a default, and the order follows defaultCategories.
            List<LiveCategory> liveCategories = Lists.newArrayList(defaultCategories);
            liveCategories.retainAll(cameraSettings.getCategories());
            setCategories(liveCategories);
            loadEyeBrowState(items);
        }
        adapter = new FlexibleAdapter<>(items);
        adapter.addListener(this);

        recyclerView = rootView.findViewById(R.id.live_makeup_menu_recycler_view);
        recyclerView.setAdapter(adapter);
    }

    private void adjustMargins() {
        // Only with meeting info are all margins cleared; otherwise the layout's own margins stay.
        if (hasMeetingInfo) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);

            rootView.requestLayout();
        }
    }

    /**
     * Categories not named here, such as NONE, fall back to the empty string resource.
     */
    private int getTitleRes(LiveCategoryCtrl.LiveCategory category) {
        switch (category) {
            case EFFECTS:
                return R.string.bottomToolBarTab_EFFECTS;
            case LOOKS:
                return R.string.bottomToolBarTab_LOOKS;
            case HAIR:
                return R.string.bottomToolBarTab_HAIR;
            case EYE_LINER:
                return R.string.beautifier_eye_lines;
            case EYELASHES:
                return R.string.beautifier_eye_lashes;
            case MASCARA:
                return R.string.eyelashes_category_mascara;
            case EYE_SHADOW:
                return R.string.beautifier_eye_shadow;
            case LIP_COLOR:
                return R.string.beautifier_lip_stick;
            case BLUSH:
                return R.string.beautifier_complexion;
            case EYE_BROW:
                return R.string.beautifier_eye_brow;
            case EYE_CONTACT:
                return R.string.beautifier_eye_contact;
            case FOUNDATION:
                return R.string.beautifier_skin_whiten;
            case HAIR_COLOR:
                return R.string.beautifier_hair_color;
            case HIGHLIGHT:
                return R.string.beautifier_face_highlight;
            case CONTOUR:
                return R.string.beautifier_face_contour;
            case NONE:
                return R.string.empty_string;
            default:
                return R.string.empty_string;
        }
    }

    /**
     * -1 marks a category without an icon; bindHolder checks for it and clears the image instead
     * of loading a resource.
     */
    private int getIconRes(LiveCategory category) {
        switch (category) {
            case EYE_LINER:
                return R.drawable.icon_makeup_eyeliner;
            case EYELASHES:
            case MASCARA:
                return R.drawable.icon_makeup_eyelashes;
            case EYE_SHADOW:
                return R.drawable.icon_makeup_eyeshadow;
            case LIP_COLOR:
                return R.drawable.icon_makeup_lipcolor;
            case BLUSH:
                return R.drawable.icon_makeup_blush;
            case EYE_BROW:
                return R.drawable.icon_makeup_eyebrow;
            case EYE_CONTACT:
                return R.drawable.icon_makeup_eyecolor;
            case FOUNDATION:
                return R.drawable.icon_makeup_foundation;
            case HIGHLIGHT:
                return R.drawable.btn_cam_mkmenu_highlight;
            case CONTOUR:
                return R.drawable.btn_cam_mkmenu_contour;
            default:
                return -1;
        }
    }

    /**
     * Two items are equal when they hold the same category, whatever their red-dot state.
     */
    private final class LiveMakeupItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem {
        private final LiveCategory category;

        private boolean redDotVisible;

        LiveMakeupItem(LiveCategory category) {
            this.category = category;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LiveMakeupMenuPanel.LiveMakeupItem && category == ((LiveMakeupItem) o).category;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.unit_live_makeup_menu_item;
        }

        public LiveMakeupViewHolder newViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new LiveMakeupViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List list) {
            bindHolder(adapter, (LiveMakeupViewHolder) holder, position, list);
        }

        /**
         * The title and icon come from the outer fragment's lookups, and the border drawable
         * depends on the shared videoMode flag.
         */
        public void bindHolder(FlexibleAdapter<IFlexible> adapter, LiveMakeupViewHolder holder, int position, List<Object> payloads) {
            if (getIconRes(getCategory()) != -1) {
                holder.image.setImageResource(getIconRes(getCategory()));
            }
            else {
                holder.image.setImageDrawable(null);
            }
            holder.image.setBackground(getResources().getDrawable(videoMode ? R.drawable.live_cam_feature_icon_border_video : R.drawable.live_cam_feature_icon_border));
            holder.nameText.setText(getTitleRes(getCategory()));
            // INVISIBLE rather than GONE keeps the dot's space, so the item layout does not shift
            // when the dot clears.
            holder.redDot.setVisibility(redDotVisible ? View.VISIBLE : View.INVISIBLE);

        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return newViewHolder(view, adapter);
        }

        void setRedDotVisible(boolean visible) {
            redDotVisible = visible;
        }

        public LiveCategory getCategory() {
            return category;
        }

    }


    private final class LiveMakeupViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        private final View redDot;
        private final ImageView image;
        private final TextView nameText;

        /**
         * The three view lookups are done once per holder and then reused on every bind.
         */
        LiveMakeupViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            image = view.findViewById(R.id.liveMakeupImage);
            nameText = view.findViewById(R.id.liveMakeupName);
            redDot = view.findViewById(R.id.liveMakeupRedDot);
        }
    }
}
