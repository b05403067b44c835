/*
 * Builds the live-camera strip of makeup categories or top-level tabs, chooses the starting entry
 * from the launching intent, and creates the panel fragment for whichever category the user picks.
 * The constructor takes one of three setups: consultation mode and video consultation both show
 * one item per LiveCategory, while the plain camera shows tabs through initTabs. Every selection
 * goes through selectPosition, which guards against unusable items, moves the highlight, sends
 * analytics in consultation mode and then tells the CameraListenerHolder through onCategoryChosen
 * or onTabChosen. The host answers by calling createPanel, which picks a fragment class from SKU
 * readiness and vendor counts; some panels are cached in fields and reused, the rest are built
 * fresh on each call. The static flags isBeautyAdvisor and isVideoMode are shared by every
 * instance and read by the static view holders when they choose layouts and colours.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.pf.common.rx.RxErrorHandlers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.AppLocale;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DisposableHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.LiveDemoConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuFilter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SupportedMode;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.StoreProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.IntentStringUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ShadeFinderUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPListingHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPWebStoreHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageChannel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBlushPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraEyeColorPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraEyeShadowPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraEyebrowPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraEyelashesPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraEyelinerPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraFoundationPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraHairCategoryPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraHairPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraHighlightPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraLipstickPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.EffectsPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.FaceContourCameraPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.FavoriteLookEffectPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.LookPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.LooksPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.PresetPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.SkincarePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.SkincareVideoPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.BlushPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.ConsultationBlushPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.ConsultationHairDyePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.ConsultationLipstickPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.ContourPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.EyeShadowPanel2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.EyeShadowPanel3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.EyeShadowPanel4;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.EyelashesPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.EyelashesPanel2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.EyelinerPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.EyelinerPanel2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.FoundationPanel2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.HighlightPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.HighlightPanel2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.OneBrandBlushPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.OneBrandLipstickPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.OneBrandShadeFinderPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.ProductPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging.LookEffectPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging.PremiumLookEffectPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.FaceContourEffectPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.HairDyePanel2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LipColorPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBlushPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveEyeContactPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveEyeShadowPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveEyebrowPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveEyelashesPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveEyelinerPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveFoundationPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveHighlightPanel;

import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import w.TintableImageView;
import w.dialogs.AlertDialog;

public class LiveCategoryCtrl
{
    /**
     * Held weakly so this controller does not keep the camera controller alive; whatever get()
     * returns is handed to each new panel and to the analytics event.
     */
    private final WeakReference<BaseCameraController> hostRef;
    /**
     * Comes from the activity when it is a ClickGuard.Host, so bottom-tab clicks share the
     * activity's guard; otherwise this controller makes its own guard.
     */
    private final ClickGuard helper;
    /**
     * Looked up in the activity, not in the passed view. Under video consultation its alpha is set
     * to zero while a panel is swapped and faded back in afterwards.
     */
    private View panelContainer;
    private RecyclerView categoryRecyclerView;
    private CategoryAdapter categoryAdapter;
    /**
     * Static so the static view holder and item classes can read it. It is assigned only in the
     * video-consultation branch of the constructor, so other setups keep the value an earlier
     * instance left behind.
     */
    private static boolean isBeautyAdvisor;
    /**
     * Static and switched by enterVideoMode and exitVideoMode. It decides the tab layouts in
     * CategoryItem.getViewType, whether initTabs offers PREMIUM, and the mode given to a newly
     * made menu panel.
     */
    private static boolean isVideoMode;
    private LooksPanel looksPanel;
    private LookPanel oldLooksPanel;
    private LookEffectPanel pagingLooksPanel;
    private FavoriteLookEffectPanel favoritesPanel;
    private PremiumLookEffectPanel premiumLooksPanel;
    private EffectsPanel effectsPanel;
    private LiveBaseFragment eyeShadowPanel;
    private CameraHairCategoryPanel hairPanel;
    private SkincareVideoPanel skincareVideoPanel;
    private SkincarePanel skincarePanel;
    private LiveMakeupMenuPanel nonePanel;
    /**
     * Immutable, public list of nine categories in a fixed order; nothing in this class changes or
     * reads it.
     */
    public static final List<LiveCategory> LAUNCH_CATEGORIES = ImmutableList.of(
            LiveCategory.SKINCARE,
            LiveCategory.LOOKS,
            LiveCategory.LIP_COLOR,
            LiveCategory.BLUSH,
            LiveCategory.FOUNDATION,
            LiveCategory.EYE_LINER,
            LiveCategory.EYELASHES,
            LiveCategory.EYE_SHADOW,
            LiveCategory.EYE_BROW);
    /**
     * Filled by the constructor and swapped for a fresh copy by setCategories; getCategories hands
     * out this same mutable list.
     */
    private List<LiveCategory> categories = new LinkedList<>();
    /**
     * Filled only by initTabs, which clears it first, so repeat calls do not add duplicates; it
     * stays empty in the consultation and video-consultation setups.
     */
    private final List<TabCategory> tabs = new LinkedList<>();
    private CameraListenerHolder categoryListener;
    private final BottomTabs bottomTabs;
    /**
     * Position of the last selection that passed every guard in selectPosition, or -1 before the
     * first one. It is kept apart from the adapter's highlight so a repeat tap can be told from a
     * new choice.
     */
    private int selectedPosition = -1;
    /**
     * Read once when the class loads, so a settings change later in the process does not change
     * panel choice or category order.
     */
    private static final boolean isAllInOneMode = ConsultationModeUnit.getSettings().isAllInOneEnabled();
    /**
     * Stays the no-op channel unless video consultation is on and the host implements
     * MessageChannel.
     */
    private MessageChannel consultationSession = MessageChannel.NOP;
    /**
     * The activity, when it can hold subscriptions that are disposed along with it.
     */
    private DisposableHost disposableHost;

    public LiveCategoryCtrl(View view, final BaseCameraController host, final Activity activity) {
        this.hostRef = new WeakReference<>(host);

        // Sharing the activity's ClickGuard lets that one guard govern clicks across the whole
        // screen, not just this strip.
        if (activity instanceof ClickGuard.Host) {
            ClickGuard.Host ui_guard_host = (ClickGuard.Host) activity;
            this.helper = ui_guard_host.getClickGuard();
        } else {
            this.helper = new ClickGuard();
        }
        Intent startupIntent = activity.getIntent();
        // Demo mode hides the strip but keeps its space in the layout (INVISIBLE rather than
        // GONE).
        if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
            view.setVisibility(View.INVISIBLE);
        }

        // A hair-colour-only launch gets a one-entry list and skips every other category rule
        // below.
        if (CameraCtrl.isHairColorOnly(startupIntent)) {
            // Only support HAIR_COLOR
            this.categories.add(LiveCategory.HAIR_COLOR);
        } else {
            // EYELASHES is kept unless mascara SKUs are ready without eyelash SKUs, and in
            // consultation mode it also needs ready eyelash SKUs or no SKU requirement for the
            // category. hasReadySku is always false when consultation is off, so outside
            // consultation EYELASHES is always added. Example: consultation on, mascara SKUs
            // ready, no eyelash SKUs: isEyelashesCategoryShown is false, EYELASHES is left out and
            // MASCARA is added.
            if (isEyelashesCategoryShown() && (!QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled()
                    || hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES)
                    || !ConsultationModeUnit.getSettings().getSkuRequiredCategories().contains(LiveCategory.EYELASHES))) {
                this.categories.add(LiveCategory.EYELASHES);
            }
            // Only true in consultation mode, since hasReadySku also requires consultation.
            if (hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)) {
                this.categories.add(LiveCategory.MASCARA);
            }
            // The order of these additions is the order the strip shows, unless the filtering and
            // recommendation steps below change the list.
            this.categories.add(LiveCategory.EYE_SHADOW);
            this.categories.add(LiveCategory.EYE_BROW);
            // Skincare appears only under video consultation; createPanel likewise builds a
            // skincare panel only in that mode.
            if (VideoConsultationUtility.isEnabled()) {
                this.categories.add(LiveCategory.SKINCARE);
            }
            this.categories.add(LiveCategory.EYE_LINER);
            this.categories.add(LiveCategory.LOOKS);
            this.categories.add(LiveCategory.LIP_COLOR);
            this.categories.add(LiveCategory.FOUNDATION);
            this.categories.add(LiveCategory.BLUSH);
            this.categories.add(LiveCategory.EYE_CONTACT);
            this.categories.add(LiveCategory.CONTOUR);
            this.categories.add(LiveCategory.HIGHLIGHT);
            // Consultation mode adds hair colour last; the plain camera reaches hair through the
            // HAIR tab instead.
            if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled()) {
                this.categories.add(LiveCategory.HAIR_COLOR);
            }
        }

        // Only in consultation mode, and only when filtering is switched on or a hidden-category
        // list exists, are the configured hidden categories removed.
        if (shouldFilterCategories()) {
            categories.removeAll(ConsultationModeUnit.getSettings().getHiddenCategories());
        }

        // The deep-link extras "SkuType" and "SkuGuid" default to UNDEFINED and an empty string.
        // Both are read before the adapter exists and are used only to choose the first selection.
        final Bundle startupExtras = activity.getIntent().getExtras();
        BeautyMode tmpBeautyMode = BeautyMode.UNDEFINED;
        String tmpSkuGuid = "";
        if (startupExtras != null) {
            String tmp = startupExtras.getString("SkuType", "");
            tmpSkuGuid = startupExtras.getString("SkuGuid", "");
            tmpBeautyMode = BeautyMode.valueOfDeepLinkType(tmp);
        }
        final BeautyMode beautyMode = tmpBeautyMode;
        final String mSkuGuid = tmpSkuGuid;

        // The list is handed over before any adapter is built, so whatever applyRecommendation
        // leaves in it is what the strip shows.
        final String skuName = QuickLaunchPreferenceHelper.BrandPreference.getRecommendSkuName();
        if (!TextUtils.isEmpty(skuName)) {
            // AI recommend category
            ConsultationModeUnit.AiRecommendHelper.applyRecommendation(categories, skuName);
        }

        // All-in-one mode gets the last say over the category list, after any recommendation has
        // been applied.
        if (isAllInOneMode) {
            ConsultationModeUnit.AiRecommendHelper.applyAllInOneCategories(categories);
        }

        // The bottom tabs pass selections straight to the category listener. trigListener is
        // ignored here, and onTabClick matters only for FAVORITE_LOOKS, where it reports that
        // there is nothing to show. checkFavoriteLooks serves as the FavoriteChecker.
        this.bottomTabs = new BottomTabs(
                helper,
                view.findViewById(R.id.liveCameraMenuBottomTabs),
                new BottomTabs.TabListener() {
                    @Override
                    public void onTabSelected(TabCategory category, boolean trigListener) {
                        if (categoryListener != null) {
                            categoryListener.onTabChosen(category);
                        }
                    }
                    @Override
                    public void onTabClick(TabCategory category) {
                        if (category == TabCategory.FAVORITE_LOOKS) {
                            showNoFavoriteDialog();
                        }
                    }

                    // ActivityGuard stops the dialog from being shown once the activity can no
                    // longer host it.
                    private void showNoFavoriteDialog() {
                        if (!ActivityGuard.of(activity).pass()) {
                            return;
                        }
                        new AlertDialog.Builder(activity)
                                .noTitle()
                                .setPositiveButton(R.string.dialog_Ok, null)
                                .setMessage(R.string.preset_no_favorite_looks_message)
                                .show();
                    }
                },
                LiveCategoryCtrl::checkFavoriteLooks
        );

        panelContainer = activity.findViewById(R.id.cameraPanelContainer);

        // Consultation mode is checked before video consultation, so when both are on the
        // consultation setup wins and no download observation starts.
        if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled()) {
            this.setupCategoryAdapter(activity, categories);
            this.bindRecyclerView(view);
            // Hair-only launches keep the strip invisible but still set up the adapter so the
            // single item can be highlighted.
            if (CameraCtrl.isHairColorOnly(startupIntent)) {
                this.setCategoryVisibility(View.INVISIBLE);
                this.bottomTabs.setContainerVisibility(View.GONE);
                // The highlight is set on the adapter directly, not through selectPosition, so no
                // listener or analytics call happens and selectedPosition stays -1. The size check
                // covers filtering having removed the lone entry.
                if (categories.size() == 1) {
                    categoryAdapter.setSelectedPosition(0);
                }
            } else {
                this.setCategoryVisibility(View.VISIBLE);
                // Every setup path in this constructor, including initTabs, hides the bottom-tab
                // container; the scrolling strip carries the choices instead.
                this.bottomTabs.setContainerVisibility(View.GONE);
            }
        } else if (VideoConsultationUtility.isEnabled()) {
            // Without a MessageChannel host the session stays the no-op channel, and
            // isBeautyAdvisor comes out false.
            consultationSession = host instanceof MessageChannel ?
                    (MessageChannel)host : MessageChannel.NOP;
            // Both checks must pass for beauty-advisor mode: the session needs a video UI, and
            // that UI must report isBA.
            isBeautyAdvisor = consultationSession.getVideoUi() != null && consultationSession.getVideoUi().isBA();
            this.setupCategoryAdapter(activity, categories);
            this.bindRecyclerView(view);
            this.setCategoryVisibility(View.VISIBLE);
            this.bottomTabs.setContainerVisibility(View.GONE);
            // When the activity is not a DisposableHost, the download subscription started next is
            // not tied to any lifetime.
            disposableHost = activity instanceof DisposableHost ? (DisposableHost) activity : null;
            // Must come after the adapter and recycler view exist, because addDownloadedCategory
            // ignores events while either is null.
            observeDownloadedCategories();
        } else {
            this.initTabs(activity, view);
        }

        // LiveCategory.fromIntent resolves the starting category from the deep-link mode, the
        // "subType" extra and the SKU id, and falls back to LOOKS.
        final LiveCategory mSelectedCategory = LiveCategory.fromIntent(beautyMode, startupIntent, IntentStringUtils.getActivityString(activity, "subType", ""), mSkuGuid);
        if (categoryAdapter != null) {
            // indexOfTab matches only items built from TabCategory values. In the tab setup it
            // picks the tab that owns the starting category, and because no listener has been set
            // yet, the host is not told about this first selection.
            int position = this.categoryAdapter.indexOfTab(mSelectedCategory.getTabCategory());
            this.selectPosition(position, false);
        }
    }

    private void selectPosition(final int position, final boolean trigListener) {
        // A -1 from indexOfCategory or indexOfTab ends here, as does any call made before an
        // adapter and recycler view exist.
        if (position < 0 || categoryRecyclerView == null || categoryAdapter == null) {
            return;
        }
        // An item built from LiveCategory.NONE also carries TabCategory.NONE, so it has nothing to
        // open and is ignored.
        if (categoryAdapter.getItem2(position).category == LiveCategory.NONE &&
                categoryAdapter.getItem2(position).tabCategory == TabCategory.NONE) {
            return;
        }

        // A beauty advisor cannot open a category whose content has not finished downloading; a
        // toast is shown and nothing changes, so the same tap works once the download ends.
        if (VideoConsultationUtility.isEnabled() && isBeautyAdvisor
            && !VideoConsultationUtility.getInstance().getDownloadedCategories().contains(categoryAdapter.getItem2(position).category)) {
            consultationSession.getVideoUi().showToast(R.string.more_downloading_wait);
            return;
        }
        // If the customer's side does not support every feature, the advisor is blocked from
        // features it lacks. The dialog uses the adapter's activity as its context.
        if (VideoConsultationUtility.isEnabled() && !VideoConsultationUtility.getInstance().isAllFeaturesSupported() && isBeautyAdvisor &&
            !VideoConsultationUtility.getInstance().isFeatureSupported(categoryAdapter.getItem2(position).category.getFeatureType())) {
            new AlertDialog.Builder(categoryAdapter.getActivity())
                    .noTitle()
                    .setMessage(R.string.the_feature_not_support_in_user_side)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .show();
            return;
        }

        // A repeat of the current position never calls the listener again. Under video
        // consultation an advisor whose panel has faded to zero alpha gets it shown again, and a
        // customer gets the item scrolled into view.
        if (position == this.selectedPosition) {
            if (VideoConsultationUtility.isEnabled()) {
                if (isBeautyAdvisor) {
                    if (panelContainer != null && panelContainer.getAlpha() <= 0.0f) {
                        panelContainer.clearAnimation();
                        ViewAnimationUtils.showWithAnimation(panelContainer);
                    }
                } else {
                    RecyclerViewUtils.scrollToItemWithRetry(categoryRecyclerView, position);
                }
            }
            // Brings back the highlight if the adapter lost it, for example after setCategories
            // replaced its items.
            if (this.categoryAdapter.getSelectedPosition() < 0) {
                this.categoryAdapter.setSelectedPosition(position);
            }
            return;
        }

        // The highlight moves before the listener runs, so a listener that reads the adapter sees
        // the new item.
        this.categoryAdapter.setSelectedPosition(position);
        // The container is hidden before the listener swaps panels and faded back in afterwards,
        // so the old panel is never shown mid-swap.
        if (VideoConsultationUtility.isEnabled() && this.panelContainer != null) {
            this.panelContainer.clearAnimation();
            this.panelContainer.setAlpha(0.0f);
        }
        RecyclerViewUtils.scrollToItemWithRetry(this.categoryRecyclerView, position);

        final LiveCategory category = categoryAdapter.getItem2(position).category;
        // trigListener separates a user tap (FEATURE_CLICK) from a programmatic change
        // (FEATURE_SLIP); setupCategoryAdapter and setupTabAdapter pass true, and the public
        // select methods pass false.
        if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled()) {
            YMKLiveCamEvent.setFeature(category.eventName);
            new YMKLiveCamEvent(trigListener ? YMKLiveCamEvent.Operation.FEATURE_CLICK : YMKLiveCamEvent.Operation.FEATURE_SLIP,
                    hostRef.get().getSourceType(), hostRef.get().getPageType()).send();
            YMKLiveCamEvent.setFeatureClicked(true);
        }

        // Each Item sets exactly one of category or tabCategory and leaves the other NONE, and an
        // item with both NONE never gets this far, so exactly one of the two callbacks runs.
        TabCategory tabCategory = categoryAdapter.getItem2(position).tabCategory;
        if (categoryListener != null) {
            if (category != LiveCategory.NONE) {
                categoryListener.onCategoryChosen(category);
            }
            if (tabCategory != TabCategory.NONE) {
                categoryListener.onTabChosen(tabCategory);
            }
        }

        // Recorded only after every guard passed, so a rejected attempt does not make a later
        // retry look like a repeat.
        this.selectedPosition = position;
        // A view animation does not change the alpha property, which was set to zero above; the
        // listener sets it back to one once the fade ends so the panel stays visible.
        if (VideoConsultationUtility.isEnabled() && this.panelContainer != null) {
            Animation animation = ViewAnimationUtils.createFadeInAnimation();
            Animation.AnimationListener listener = new ViewAnimationUtils.AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    panelContainer.setAlpha(1.0f);
                }
            };
            animation.setAnimationListener(listener);
            this.panelContainer.startAnimation(animation);
        }
    }

    /**
     * Accessibility mode gets an adapter whose items use the accessibility layout and padding
     * types.
     */
    private void setupCategoryAdapter(final Activity activity, final List<LiveCategory> items) {
        categoryAdapter = AdapterFactory.createCategoryAdapter(activity, items, ConsultationModeUnit.isAccessibilityMode());

        categoryAdapter.setOnTriggerListener(new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent cargo) {
                // In teach mode a customer's taps are refused with a toast, so only the advisor
                // moves the strip; returning true consumes the tap either way.
                if (consultationSession.isInTeachMode() && !isBeautyAdvisor) {
                    if (consultationSession.getVideoUi() != null) {
                        consultationSession.getVideoUi().showToast(R.string.ask_your_beauty_advisor_for_help);
                    }
                } else {
                    selectPosition(cargo.getItemPosition(), true);
                }
                return true;
            }
        });
    }

    /**
     * Builds the plain-camera tab strip. Each tap is handled according to its tab, and
     * FAVORITE_LOOKS and PREMIUM are checked asynchronously before they are selected.
     */
    private void setupTabAdapter(final Activity activity, List<TabCategory> items) {
        categoryAdapter = AdapterFactory.createTabAdapter(activity, items);

        categoryAdapter.setOnTriggerListener(new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent cargo) {
                YMKLiveCamEvent.setTabClicked(true);
                final CategoryHolderBase.Item clickedItem = categoryAdapter.getItem2(cargo.getItemPosition());
                // Cast on every tap, so this setup needs a BaseFragmentActivity; any other
                // activity gives a ClassCastException on the first tap.
                DisposableHost disposable = (BaseFragmentActivity) activity;
                switch (clickedItem.tabCategory) {
                    default:
                    // The default label falls through to these cases, so any tab without special
                    // handling is selected at once.
                    case EFFECTS:
                    case HAIR:
                    case LOOKS:
                    case MAKEUP:
                        selectPosition(cargo.getItemPosition(), true);
                        break;
                    case FAVORITE_LOOKS:
                        // The favourite check runs asynchronously and is registered with the
                        // activity so it can be disposed with it. The tab is selected only when
                        // looks exist, and both an empty result and an error show the same dialog.
                        disposable.addDisposable(PanelDataCenter.hasFavoriteLooks().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(result -> {
                            if (result) {
                                selectPosition(cargo.getItemPosition(), true);
                            } else {
                                showNoFavoriteDialog();
                            }
                        }, error -> {
                            Log.e("LiveCategoryCtrl", "mTabFavoriteLooks onClick error: ", error);
                            showNoFavoriteDialog();
                        }));
                        break;
                    case PREMIUM:
                        // Without a subscription the premium tab opens at once and is marked
                        // clicked, which hides its red dot the next time the item binds.
                        if (!IAPInfo.getInstance().isSubscribed()) {
                            selectPosition(cargo.getItemPosition(), true);
                            PreferenceHelper.setPremiumTabClicked(true);
                            break;
                        }
                        // Subscribed users first load both listing sources and join them into one
                        // list. Example: two subscription listings and zero collections give a
                        // list of size two, so the tab opens; zero and zero give an empty list and
                        // the store dialog.
                        disposable.addDisposable(Single.zip(
                                IAPListingHelper.loadListings(),
                                IAPListingHelper.loadSupportedCollections(Arrays.asList(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)),
                                (installedSubscriptionIAPInfos, installedNonSubscriptionIAPInfos) ->
                                        ImmutableList.builder().addAll(installedSubscriptionIAPInfos).addAll(installedNonSubscriptionIAPInfos).build())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(result -> {
                                // The result is acted on only if the current item is not already
                                // PREMIUM, so a second quick tap whose answer comes late does
                                // nothing.
                                if (!categoryAdapter.getCurrentItem().tabCategory.equals(TabCategory.PREMIUM)) {
                                    if (CollectionUtils.isEmpty((Collection) result)) {
                                        showNoPremiumDialog();
                                    } else {
                                        selectPosition(cargo.getItemPosition(), true);
                                        PreferenceHelper.setPremiumTabClicked(true);
                                    }
                                }
                            }, error -> {
                                Log.e("LiveCategoryCtrl", "premium tab onClick error: ", error);
                                showNoPremiumDialog();
                            }));
                        break;
                }

                return true;
            }

            private void showNoFavoriteDialog() {
                if (!ActivityGuard.of(activity).pass()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .noTitle()
                        .setPositiveButton(R.string.dialog_Ok, null)
                        .setMessage(R.string.preset_no_favorite_looks_message)
                        .show();
            }

            private void showNoPremiumDialog() {
                if (!ActivityGuard.of(activity).pass()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .noTitle()
                        .setPositiveButton(R.string.common_download, (dialog, which) -> {
                            // The store URL is built from a null argument, and "Live" is the
                            // source label passed to the store.
                            ActivityNavigator.openStore(activity, IAPWebStoreHelper.buildStoreUrl((String) null), "Live");
                        })
                        .setNegativeButton(R.string.location_promotion_setting_negative_text, null)
                        .setMessage(R.string.no_makeup_collections_in_premium_message)
                        .show();
            }
        });
    }

    /**
     * Sends a focus event for accessibility services. Nothing happens when the selected item has
     * no bound view holder, for example when it is scrolled off-screen.
     */
    public void focusSelectedCategory() {
        if (this.categoryRecyclerView == null || this.categoryAdapter == null) {
            return;
        }
        int currentPosition = this.categoryAdapter.getSelectedPosition();
        RecyclerView.ViewHolder viewHolder = this.categoryRecyclerView.findViewHolderForAdapterPosition(currentPosition);
        if (viewHolder != null && viewHolder.itemView != null) {
            viewHolder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    private void bindRecyclerView(View view) {
        // May be null if the layout lacks this id; every method that needs the recycler view then
        // returns without acting.
        categoryRecyclerView = (RecyclerView) view.findViewById(R.id.categoryRecyclerView);
        if (categoryRecyclerView != null) {
            categoryRecyclerView.setAdapter(this.categoryAdapter);
        }
    }

    /**
     * Does nothing until both the adapter and recycler view exist, as in the hair-only path before
     * setup.
     */
    public void setCategoryVisibility(int visibility) {
        if (categoryRecyclerView == null || categoryAdapter == null) {
            return;
        }
        this.categoryRecyclerView.setVisibility(visibility);
    }

    /**
     * Fits the FavoriteChecker signature. Results come back on the main thread, but the
     * subscription is not stored, so it cannot be disposed early.
     */
    private static void checkFavoriteLooks(io.reactivex.functions.Consumer<? super Boolean> consumer, io.reactivex.functions.Consumer<? super Throwable> errConsumer) {
        PanelDataCenter.hasFavoriteLooks().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(consumer, errConsumer);
    }

    /**
     * Shared holder for every non-padding item type; titleView, iconView and redDotView may each
     * be null depending on the inflated layout.
     */
    private static class CategoryViewHolder extends CategoryHolderBase {
        protected final TextView titleView;
        protected final ImageView iconView;
        protected final View redDotView;

        CategoryViewHolder(final View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.category);
            if (this.titleView != null) {
                Typeface font = Typeface.SANS_SERIF;
                this.titleView.setTypeface(font);
            }
            this.iconView = (ImageView) itemView.findViewById(R.id.categoryImage);
            this.redDotView = itemView.findViewById(R.id.redDot);
        }

        @Override
        public void bind(CategoryHolderBase.Item item) {

            if (this.titleView != null) {
                if (item.category != LiveCategory.NONE) {
                    // Category titles are upper-cased with the app locale; tab items take the
                    // branch below because their category is NONE.
                    this.titleView.setText(Globals.getInstance().getString(item.category.textId).toUpperCase(AppLocale.get()));
                    // Only on the advisor's flattened items: downloaded categories get the
                    // selector colours, and the rest get the dimmed highlight colour. If the
                    // colour state list fails to load, the text falls back to plain white.
                    if (VideoConsultationUtility.isEnabled()
                            && isBeautyAdvisor
                            && item.getViewType() == CategoryAdapter.ViewType.BA_FLATTEN.ordinal()) {
                        if (VideoConsultationUtility.getInstance().getDownloadedCategories().
                                contains(item.category)) {
                            try {
                                ColorStateList colorStateList = ContextCompat.getColorStateList(AppContext.get(), R.color.color_selector_live_cam_menu_tab_text_video_consultation_ba);
                                this.titleView.setTextColor(colorStateList);
                            } catch (Throwable e) {
                                Log.e("LiveCategoryCtrl", "getColorStateList fail", e);
                                this.titleView.setTextColor(ResourceUtils.getColor(R.color.white));
                            }
                        } else {
                            this.titleView.setTextColor(ResourceUtils.getColor(R.color.text_highlight_alpha));
                        }
                    }
                } else if (item.tabCategory != TabCategory.NONE) {
                    // FAVORITE_LOOKS has text id 0, so it is drawn as an icon; every other tab
                    // shows its upper-cased label.
                    if (item.tabCategory != TabCategory.FAVORITE_LOOKS) {
                        this.titleView.setText(Globals.getInstance().getString(item.tabCategory.getTextId()).toUpperCase(AppLocale.get()));
                        this.titleView.setVisibility(View.VISIBLE);
                        this.iconView.setVisibility(View.GONE);
                    } else {
                        this.titleView.setVisibility(View.GONE);
                        this.iconView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Only the PREMIUM tab can show a red dot, and only until PreferenceHelper records
            // that it was clicked; other tabs keep the dot INVISIBLE.
            if (this.redDotView != null && item.tabCategory != TabCategory.NONE) {
                this.redDotView.setVisibility(
                    item.tabCategory != TabCategory.PREMIUM || PreferenceHelper.isPremiumTabClicked() ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Holder for the blank spacer views made by the PADDING view types; bind has nothing to set.
     */
    private final static class PaddingViewHolder extends CategoryHolderBase {
        @Override
        public void bind(CategoryHolderBase.Item item) {
        }

        PaddingViewHolder(final View itemView) {
            super(itemView);
        }
    }

    private abstract static class CategoryHolderBase extends RecyclerAdapter.ViewHolder {

        CategoryHolderBase(final View itemView) {
            super(itemView);
        }

        public abstract void bind(final CategoryHolderBase.Item item);

        /**
         * Each constructor first sets both fields to NONE and then assigns one, so an item always
         * has at most one meaningful key. selectPosition and indexOfCategory/indexOfTab rely on
         * this.
         */
        private abstract static class Item implements ItemListAdapter.ListItem {
            private LiveCategory category;
            private TabCategory tabCategory;

            Item(LiveCategory category) {
                this.category = LiveCategory.NONE;
                this.tabCategory = TabCategory.NONE;
                this.category = category;
            }

            Item(TabCategory tabCategory) {
                this.category = LiveCategory.NONE;
                this.tabCategory = TabCategory.NONE;
                this.tabCategory = tabCategory;
            }

            public abstract int getViewType();
        }

        private static class AccessibilityItem extends CategoryHolderBase.Item {
            AccessibilityItem(final LiveCategory category) {
                super(category);
            }

            @Override
            public int getViewType() {
                // Always the accessibility adapter's DEFAULT type; that adapter's factories are
                // given in the same enum order, so the ordinal is the factory's index.
                return AccessibilityCategoryAdapter.ViewType.DEFAULT.ordinal();
            }
        }

        private static class CategoryItem extends CategoryHolderBase.Item {
            /**
             * Set for every tab when the tab list contains PREMIUM, so all tabs share the tighter
             * layout; always false for category items.
             */
            private boolean smallerPadding;

            CategoryItem(final LiveCategory category) {
                super(category);
            }

            CategoryItem(final TabCategory tabCategory, final boolean smallerPadding) {
                super(tabCategory);
                this.smallerPadding = smallerPadding;
            }

            @Override
            public int getViewType() {
                // Video consultation wins, then consultation mode, then photo or video tab
                // layouts. Example: a tab list that includes PREMIUM while isVideoMode is true
                // gives SMALLER_PADDING_VIDEO_MODE. Because the flags are static, the type
                // reflects their values at the moment the adapter asks.
                if (VideoConsultationUtility.isEnabled()) {
                    return (isBeautyAdvisor ? CategoryAdapter.ViewType.BA_FLATTEN : CategoryAdapter.ViewType.USER_FLATTEN).ordinal();
                }
                if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled()) {
                    return CategoryAdapter.ViewType.DEFAULT.ordinal();
                } else {
                    if (smallerPadding) {
                        return (isVideoMode ? CategoryAdapter.ViewType.SMALLER_PADDING_VIDEO_MODE : CategoryAdapter.ViewType.SMALLER_PADDING_PHOTO_MODE).ordinal();
                    } else {
                        return (isVideoMode ? CategoryAdapter.ViewType.VIDEO_MODE : CategoryAdapter.ViewType.PHOTO_MODE).ordinal();
                    }
                }
            }
        }
    }

    /**
     * The bottom tab bar, with photo and video variants of each label; selection state is kept on
     * the views themselves, and a tab's selection is forwarded to the TabListener.
     */
    private static class BottomTabs {
        private final ClickGuard helper;
        private final View container;
        private final View effectsTab;
        private final View hairTab;
        private final View favoriteTab;
        private final View looksTab;
        private final View makeupTab;
        private final TextView effectsLabel;
        private final TextView hairLabel;
        private final TintableImageView favoriteIcon;
        private final TextView looksLabel;
        private final TextView makeupLabel;
        private final View effectsVideoLabel;
        private final View hairVideoLabel;
        private final View favoriteVideoIcon;
        private final View favoriteRedDot;
        private final View looksVideoLabel;
        private final View makeupVideoLabel;
        private final BottomTabs.TabListener tabListener;
        private final BottomTabs.FavoriteChecker favoriteChecker;

        BottomTabs(final ClickGuard helper,
                   final View container,
                   final BottomTabs.TabListener tabListener,
                   final BottomTabs.FavoriteChecker favoriteChecker) {
            this.helper = helper;
            this.container = container;
            this.effectsTab = container.findViewById(R.id.liveCameraMenuBottomTabEffects);
            this.hairTab = container.findViewById(R.id.liveCameraMenuBottomTabHair);
            this.favoriteTab = container.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooks);
            this.looksTab = container.findViewById(R.id.liveCameraMenuBottomTabLooks);
            this.makeupTab = container.findViewById(R.id.liveCameraMenuBottomTabMakeup);
            this.effectsLabel = (TextView) container.findViewById(R.id.liveCameraMenuBottomTabEffectsText);
            this.hairLabel = (TextView) container.findViewById(R.id.liveCameraMenuBottomTabHairText);
            this.favoriteIcon = (TintableImageView) container.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksImage);
            this.looksLabel = (TextView) container.findViewById(R.id.liveCameraMenuBottomTabLooksText);
            this.makeupLabel = (TextView) container.findViewById(R.id.liveCameraMenuBottomTabMakeupText);
            this.effectsVideoLabel = container.findViewById(R.id.liveCameraMenuBottomTabEffectsText_video);
            this.hairVideoLabel = container.findViewById(R.id.liveCameraMenuBottomTabHairText_video);
            this.favoriteVideoIcon = container.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksImage_video);
            this.favoriteRedDot = container.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksRedDot);
            this.looksVideoLabel = container.findViewById(R.id.liveCameraMenuBottomTabLooksText_video);
            this.makeupVideoLabel = container.findViewById(R.id.liveCameraMenuBottomTabMakeupText_video);
            this.tabListener = tabListener;
            this.favoriteChecker = favoriteChecker;
            // In consultation mode the effects tab is removed from the bar, and the hair tab is
            // shown only above KitKat.
            this.effectsTab.setVisibility(QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled() ? View.GONE : View.VISIBLE);
            this.hairTab.setVisibility(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? View.VISIBLE : View.GONE);
            this.refreshFavorite();
            this.bindClicks();
        }

        /**
         * Asynchronous. It can show the favourites red dot when looks exist and the preference
         * allows it, but it never hides the dot.
         */
        void refreshFavorite() {
            this.favoriteChecker.hasFavorite(hasFavorite -> {
                Log.d("LiveCategoryCtrl", "initFavoriteLooksRedDot hasFavorite: " + hasFavorite);
                if (hasFavorite && PreferenceHelper.isFavoriteLooksRedDotEnabled()) {
                    this.showRedDot();
                }
            }, err -> {
                Log.e("LiveCategoryCtrl", "initFavoriteLooksRedDot error: ", err);
            });
        }

        void setContainerVisibility(final int visibility) {
            this.container.setVisibility(visibility);
        }

        /**
         * Only one label set is visible at a time, and updateSelection reads whichever one is
         * visible to decide whether the tab is already chosen.
         */
        void showVideoLabels() {
            effectsLabel.setVisibility(View.GONE);
            hairLabel.setVisibility(View.GONE);
            favoriteIcon.setVisibility(View.GONE);
            looksLabel.setVisibility(View.GONE);
            makeupLabel.setVisibility(View.GONE);

            effectsVideoLabel.setVisibility(View.VISIBLE);
            hairVideoLabel.setVisibility(View.VISIBLE);
            favoriteVideoIcon.setVisibility(View.VISIBLE);
            looksVideoLabel.setVisibility(View.VISIBLE);
            makeupVideoLabel.setVisibility(View.VISIBLE);
        }

        void showPhotoLabels() {
            effectsLabel.setVisibility(View.VISIBLE);
            hairLabel.setVisibility(View.VISIBLE);
            favoriteIcon.setVisibility(View.VISIBLE);
            looksLabel.setVisibility(View.VISIBLE);
            makeupLabel.setVisibility(View.VISIBLE);

            effectsVideoLabel.setVisibility(View.GONE);
            hairVideoLabel.setVisibility(View.GONE);
            favoriteVideoIcon.setVisibility(View.GONE);
            looksVideoLabel.setVisibility(View.GONE);
            makeupVideoLabel.setVisibility(View.GONE);
        }

        void showRedDot() {
            this.favoriteRedDot.setVisibility(View.VISIBLE);
        }

        void hideRedDot() {
            this.favoriteRedDot.setVisibility(View.INVISIBLE);
        }

        /**
         * When the tapped tab's visible label is already selected, it returns without notifying,
         * so a repeat tap does nothing. Example: tapping HAIR while hairLabel is selected ends
         * here. Otherwise both label sets are updated so switching photo and video mode keeps the
         * choice.
         */
        private void updateSelection(final TabCategory tabCategory, boolean trigListener) {
            boolean selected;
            switch (tabCategory) {
                case EFFECTS:
                    selected = effectsLabel.getVisibility() == View.VISIBLE ? effectsLabel.isSelected() : effectsVideoLabel.isSelected();
                    break;
                case HAIR:
                    selected = hairLabel.getVisibility() == View.VISIBLE ? hairLabel.isSelected() : hairVideoLabel.isSelected();
                    break;
                case FAVORITE_LOOKS:
                    selected = favoriteIcon.getVisibility() == View.VISIBLE ? favoriteIcon.isSelected() : favoriteVideoIcon.isSelected();
                    break;
                case LOOKS:
                    selected = looksLabel.getVisibility() == View.VISIBLE ? looksLabel.isSelected() : looksLabel.isSelected();
                    break;
                case MAKEUP:
                    selected = makeupLabel.getVisibility() == View.VISIBLE ? makeupLabel.isSelected() : makeupVideoLabel.isSelected();
                    break;
                default:
                    selected = false;
            }

            if (selected) {
                return;
            }

            effectsLabel.setSelected(tabCategory == TabCategory.EFFECTS);
            effectsLabel.setTypeface(null, tabCategory == TabCategory.EFFECTS ? Typeface.BOLD : Typeface.NORMAL);

            hairLabel.setSelected(tabCategory == TabCategory.HAIR);
            hairLabel.setTypeface(null, tabCategory == TabCategory.HAIR ? Typeface.BOLD : Typeface.NORMAL);

            favoriteIcon.setSelected(tabCategory == TabCategory.FAVORITE_LOOKS);
            // Only the selected favourite icon gets the highlight tint; passing null clears the
            // tint on the others.
            favoriteIcon.setColorFilter(tabCategory == TabCategory.FAVORITE_LOOKS ?
                    ContextCompat.getColorStateList(AppContext.get(), R.color.live_cam_menu_tab_text_highlight) : null);
            // Opening favourites while the dot shows hides it and turns off both the red-dot and
            // "updated" preferences, so refreshFavorite will not show it again.
            if (tabCategory == TabCategory.FAVORITE_LOOKS && this.favoriteRedDot.getVisibility() == View.VISIBLE) {
                this.hideRedDot();
                PreferenceHelper.setFavoriteLooksRedDotEnabled(false);
                PreferenceHelper.setFavoriteLooksUpdated(false);
            }

            looksLabel.setSelected(tabCategory == TabCategory.LOOKS);
            looksLabel.setTypeface(null, tabCategory == TabCategory.LOOKS ? Typeface.BOLD : Typeface.NORMAL);

            makeupLabel.setSelected(tabCategory == TabCategory.MAKEUP);
            makeupLabel.setTypeface(null, tabCategory == TabCategory.MAKEUP ? Typeface.BOLD : Typeface.NORMAL);

            effectsVideoLabel.setSelected(tabCategory == TabCategory.EFFECTS);
            hairVideoLabel.setSelected(tabCategory == TabCategory.HAIR);
            favoriteVideoIcon.setSelected(tabCategory == TabCategory.FAVORITE_LOOKS);
            looksVideoLabel.setSelected(tabCategory == TabCategory.LOOKS);
            makeupVideoLabel.setSelected(tabCategory == TabCategory.MAKEUP);

            tabListener.onTabSelected(tabCategory, trigListener);
        }

        private void bindClicks() {
            // Each click goes through ClickGuard.wrap, so the shared guard controls how clicks are
            // let through.
            effectsTab.setOnClickListener(helper.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateSelection(TabCategory.EFFECTS, true);
                }
            }));
            hairTab.setOnClickListener(helper.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateSelection(TabCategory.HAIR, true);
                }
            }));
            favoriteTab.setOnClickListener(helper.wrap(v -> onFavoriteClick(v)));
            looksTab.setOnClickListener(helper.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateSelection(TabCategory.LOOKS, true);
                }
            }));
            makeupTab.setOnClickListener(helper.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateSelection(TabCategory.MAKEUP, true);
                }
            }));
        }

        /**
         * The favourite tab is selected only after an asynchronous check; no looks and check
         * errors both go to onTabClick, which shows the no-favourites dialog.
         */
        private void onFavoriteClick(final View v) {
            this.favoriteChecker.hasFavorite(hasFavorite -> onFavoriteChecked(hasFavorite), e -> onFavoriteError(e));
        }

        private void onFavoriteChecked(Boolean hasFavorite) throws Exception {
            Log.d("LiveCategoryCtrl", "mTabFavoriteLooks onClick hasFavorite: " + hasFavorite);
            if (hasFavorite) {
                BottomTabs.this.updateSelection(TabCategory.FAVORITE_LOOKS, true);
            } else {
                BottomTabs.this.tabListener.onTabClick(TabCategory.FAVORITE_LOOKS);
            }
        }

        private void onFavoriteError(Throwable e) throws Exception {
            Log.e("LiveCategoryCtrl", "mTabFavoriteLooks onClick error: ", e);
            BottomTabs.this.tabListener.onTabClick(TabCategory.FAVORITE_LOOKS);
        }

        /**
         * onTabSelected reports a change of tab; onTabClick reports a favourite tap that found
         * nothing to open.
         */
        interface TabListener {
            void onTabSelected(TabCategory tabCategory, boolean trigListener);

            void onTabClick(TabCategory tabCategory);
        }

        /**
         * Takes result and error consumers so the caller chooses the threading; checkFavoriteLooks
         * delivers both on the main thread.
         */
        interface FavoriteChecker {
            void hasFavorite(io.reactivex.functions.Consumer<? super Boolean> onResult, io.reactivex.functions.Consumer<? super Throwable> onError);
        }
    }

    private static class AccessibilityCategoryAdapter extends CategoryAdapter {
        /**
         * Wraps each category in an AccessibilityItem in the same order; tabs are never given to
         * this adapter.
         */
        static List<CategoryHolderBase.Item> toAccessibilityItems(final List<LiveCategoryCtrl.LiveCategory> categories) {
            List<CategoryHolderBase.Item> items = new ArrayList<>();

            for (LiveCategoryCtrl.LiveCategory category : categories) {
                items.add(new CategoryHolderBase.AccessibilityItem(category));
            }

            return items;
        }

        AccessibilityCategoryAdapter(
                final Activity activity,
                final List<CategoryHolderBase.Item> items) {
            // The factory list is this enum's values() in declaration order, so an item's ordinal
            // picks the matching factory.
            super(activity, items, Arrays.asList(ViewType.values()));
        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<CategoryHolderBase> {
            DEFAULT() {
                @Override
                public CategoryHolderBase createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    // Inflates with the parent's own context instead of the passed inflater.
                    final View view = LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.item_makeup_category_accessibility,
                            parent,
                            false);

                    return new AccessibilityViewHolder(view);
                }
            },
            PADDING() {
                @Override
                public CategoryHolderBase createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    // A blank spacer hidden from accessibility services, so screen readers skip
                    // it.
                    final View view = new View(parent.getContext());
                    view.setLayoutParams(new ViewGroup.LayoutParams(
                            getPaddingWidth(),
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    return new PaddingViewHolder(view);
                }
            };

            /**
             * Half of the screen width left after subtracting the t100dp dimension. Example: a
             * 1080 px wide screen and a dimension of 300 px give round((1080 − 300) × 0.5) = 390
             * px.
             */
            private static int getPaddingWidth() {
                Resources resources = Globals.getInstance().getResources();
                return Math.round((resources.getDisplayMetrics().widthPixels - DimensionUtils.getPixelSize(R.dimen.t100dp)) * 0.5F);
            }
        }

        private static class AccessibilityViewHolder extends LiveCategoryCtrl.CategoryViewHolder {
            AccessibilityViewHolder(final View itemView) {
                super(itemView);
            }

            @Override
            public void bind(CategoryHolderBase.Item item) {
                if (this.titleView != null) {
                    Typeface typeface = this.titleView.isActivated() ?
                            Typeface.DEFAULT_BOLD : Typeface.SANS_SERIF;
                    this.titleView.setTypeface(typeface);
                    this.titleView.setText(Globals.getInstance().getString(item.category.textId).
                            toUpperCase(AppLocale.get()));
                    this.titleView.setContentDescription(Globals.getInstance().getString(item.category.textId) + Globals.getInstance().getString(R.string.accessibility_button));
                }

            }
        }
    }

    private static class AdapterFactory {

        /**
         * The flag picks the accessibility adapter with its own item and view types; otherwise
         * plain category items are used.
         */
        static CategoryAdapter createCategoryAdapter(
                final Activity activity,
                final List<LiveCategory> items,
                final boolean isForAccessibility) {
            return isForAccessibility ?
                    new AccessibilityCategoryAdapter(activity,
                            AccessibilityCategoryAdapter.toAccessibilityItems(items)) :
                    new CategoryAdapter(activity,
                            CategoryAdapter.toCategoryItems(items));
        }

        static CategoryAdapter createTabAdapter(
                final Activity activity,
                final List<TabCategory> items) {
            return new CategoryAdapter(activity,
                            CategoryAdapter.toTabItems(items));
        }
    }

    private static class CategoryAdapter extends ItemListAdapter<CategoryHolderBase.Item, CategoryHolderBase> {
        static List<CategoryHolderBase.Item> toCategoryItems(final List<LiveCategoryCtrl.LiveCategory> categories) {
            List<CategoryHolderBase.Item> items = new ArrayList<>();

            for (LiveCategoryCtrl.LiveCategory category : categories) {
                items.add(new CategoryHolderBase.CategoryItem(category));
            }

            return items;
        }

        /**
         * smallerPadding is worked out once for the whole list. Example: six tabs that include
         * PREMIUM give six items that all use the smaller padding; five tabs without it give the
         * regular layouts.
         */
        static List<CategoryHolderBase.Item> toTabItems(final List<TabCategory> tabs) {
            List<CategoryHolderBase.Item> items = new ArrayList<>();

            boolean smallerPadding = tabs.contains(TabCategory.PREMIUM);
            for (TabCategory tab : tabs) {
                items.add(new CategoryHolderBase.CategoryItem(tab, smallerPadding));
            }

            return items;
        }

        CategoryAdapter(final Activity activity, final List<CategoryHolderBase.Item> items) {
            this(activity, items, Arrays.asList(ViewType.values()));
        }

        /**
         * The view-type list must line up with the ordinals returned by the items' getViewType,
         * which is why each caller passes an enum's values().
         */
        CategoryAdapter(
                final Activity activity,
                final List<CategoryHolderBase.Item> items,
                final List<? extends RecyclerAdapter.ViewTypeFactory<CategoryHolderBase>> viewTypes) {
            super(activity, viewTypes);
            this.setItems(items);
        }

        @Override
        public int getItemViewType(int position) {
            return this.getItem2(position).getViewType();
        }

        @Override
        public void onBindViewHolder(final CategoryHolderBase viewHolder, final int position) {
            // The base adapter binds first, then the holder fills in title, colour and red dot
            // from the item at that position.
            super.onBindViewHolder(viewHolder, position);
            viewHolder.bind(this.getItem2(position));
        }

        /**
         * Linear scan that returns the first item with this category, or -1 when none matches or
         * the list is empty; selectPosition treats -1 as nothing to select.
         */
        int indexOfCategory(final LiveCategory category) {
            if (this.getDataCount() <= 0) {
                return -1;
            } else {
                for(int i = 0; i < this.getDataCount(); ++i) {
                    if (this.getItem2(i).category == category) {
                        return i;
                    }
                }
                return -1;
            }
        }

        /**
         * Same scan keyed on tabCategory. Category items all carry TabCategory.NONE, so only
         * tab-built items can match a real tab.
         */
        int indexOfTab(final TabCategory tab) {
            if (this.getDataCount() <= 0) {
                return -1;
            } else {
                for(int i = 0; i < this.getDataCount(); ++i) {
                    if (this.getItem2(i).tabCategory == tab) {
                        return i;
                    }
                }
                return -1;
            }
        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<CategoryHolderBase> {
            /**
             * Every layout-backed type inflates its own layoutId into a CategoryViewHolder; only
             * the layout differs between them.
             */
            DEFAULT(R.layout.item_makeup_category) {
                @Override
                public CategoryHolderBase createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
                    return new CategoryViewHolder(view);
                }
            },
            PHOTO_MODE(R.layout.item_makeup_category_photo) {
                @Override
                public CategoryHolderBase createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
                    return new CategoryViewHolder(view);
                }
            },
            VIDEO_MODE(R.layout.item_makeup_category_video) {
                @Override
                public CategoryHolderBase createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
                    return new CategoryViewHolder(view);
                }
            },
            SMALLER_PADDING_PHOTO_MODE(R.layout.item_makeup_category_photo_smaller_padding) {
                @Override
                public CategoryHolderBase createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
                    return new CategoryViewHolder(view);
                }
            },
            SMALLER_PADDING_VIDEO_MODE(R.layout.item_makeup_category_video_smaller_padding) {
                @Override
                public CategoryHolderBase createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
                    return new CategoryViewHolder(view);
                }
            },
            BA_FLATTEN(R.layout.unit_live_makeup_menu_flatten_item_ba) {
                @Override
                public CategoryHolderBase createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
                    return new CategoryViewHolder(view);
                }
            },
            USER_FLATTEN(R.layout.unit_live_makeup_menu_flatten_item) {
                @Override
                public CategoryHolderBase createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
                    return new CategoryViewHolder(view);
                }
            },
            /**
             * The -1 layout id is never inflated; the spacer is built in code with the same width
             * rule as the accessibility padding.
             */
            PADDING(-1) {
                @Override
                public CategoryHolderBase createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = new View(parent.getContext());
                    view.setLayoutParams(new ViewGroup.LayoutParams(
                            getPaddingWidth(),
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    return new PaddingViewHolder(view);
                }
            };

            final int layoutId;

            ViewType(final int layoutId) {
                this.layoutId = layoutId;
            }

            private static int getPaddingWidth() {
                Resources resources = Globals.getInstance().getResources();
                return Math.round((resources.getDisplayMetrics().widthPixels - DimensionUtils.getPixelSize(R.dimen.t100dp)) * 0.5F);
            }
        }
    }

    /**
     * Tabs are always added in the same order, and PREMIUM goes last only when the app is not in
     * video mode or the user is subscribed, and the current store is not the isChina one. Example:
     * video mode without a subscription gives five tabs with regular padding.
     */
    public void initTabs(final Activity activity, final View view) {
        tabs.clear();
        tabs.add(TabCategory.EFFECTS);
        tabs.add(TabCategory.HAIR);
        tabs.add(TabCategory.FAVORITE_LOOKS);
        tabs.add(TabCategory.LOOKS);
        tabs.add(TabCategory.MAKEUP);
        if ((!isVideoMode || IAPInfo.getInstance().isSubscribed())
            && !StoreProvider.CURRENT.isChina()) {
            tabs.add(TabCategory.PREMIUM);
        }
        setupTabAdapter(activity, tabs);
        bindRecyclerView(view);
        setCategoryVisibility(View.VISIBLE);
        bottomTabs.setContainerVisibility(View.GONE);
    }

    /**
     * False only when mascara SKUs are ready and eyelash SKUs are not. Outside consultation both
     * checks are false, so the result is true.
     */
    private static boolean isEyelashesCategoryShown() {
        return !hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)
                || hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES);
    }

    /**
     * In consultation or video consultation the category itself is selected. On the tab strip its
     * owning tab is selected only when that tab differs from the current one. A current position
     * of zero or below counts as no tab, so the first tab is requested again, and selectPosition
     * then ignores the repeat. The last category is saved in every case.
     */
    public void selectCategory(final LiveCategory category) {
        if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled()
                || VideoConsultationUtility.isEnabled()) {
            this.selectPosition(this.categoryAdapter.indexOfCategory(category), false);
        } else {
            int currentPosition = this.categoryAdapter.getSelectedPosition();
            LiveCategoryCtrl.TabCategory oldTab = currentPosition > 0
                    ? categoryAdapter.getItem2(currentPosition).tabCategory : TabCategory.NONE;
            if (category.getTabCategory() != oldTab) {
                this.selectPosition(this.categoryAdapter.indexOfTab(category.getTabCategory()), false);
            }
        }
        PreferenceHelper.setLastLiveCategory(category);
    }

    private void observeDownloadedCategories() {
        // Records the categories already refreshed, so repeat download events for one category are
        // skipped.
        final Collection<LiveCategory> downloadedLiveCategories = EnumSet.noneOf(LiveCategory.class);
        // Only the advisor's strip reacts to downloads; customers see no download colouring.
        if (!isBeautyAdvisor) {
            return;
        }
        if (disposableHost != null) {
            // The work runs on an I/O thread, and results come back on the main thread, where the
            // adapter can be touched. Attached to the activity when it is a DisposableHost;
            // otherwise the subscription is not kept.
            disposableHost.addDisposable(VideoConsultationUtility.getInstance().categoryDownloadEvents
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(category -> addDownloadedCategory(downloadedLiveCategories, category), RxErrorHandlers.DEFAULT));
            return;
        }
        VideoConsultationUtility.getInstance().categoryDownloadEvents
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(category -> addDownloadedCategory(downloadedLiveCategories, category), RxErrorHandlers.DEFAULT);
    }

    /**
     * Refreshes a category's item once, the first time its download event arrives after the
     * adapter exists; binding then reads the utility's downloaded list to pick the text colour.
     * Events for categories not in the strip are dropped.
     */
    private void addDownloadedCategory(final Collection<LiveCategory> downloadedLiveCategories, final LiveCategory category) throws Exception {
        if (categoryAdapter == null || categoryRecyclerView == null) {
            Log.d("LiveCategoryCtrl", "categoryAdapter == null || categoryRecyclerView == null");
            return;
        }
        int position = categoryAdapter.indexOfCategory(category);
        if (position < 0 || categoryAdapter.getItem2(position).category == LiveCategory.NONE) {
            Log.d("LiveCategoryCtrl", "position < 0 || (categoryAdapter.getItem(position).category == LiveCategory.NONE)");
            return;
        }
        if (downloadedLiveCategories.contains(category)) {
            Log.d("LiveCategoryCtrl", "This category is already added");
            return;
        }
        downloadedLiveCategories.add(category);

        Log.d("LiveCategoryCtrl", "This category " + category + " add into downloadedLiveCategories");
        this.categoryAdapter.notifyItemChanged(position);
    }

    /**
     * Selects a tab as a programmatic change, so analytics record it as a slip.
     */
    public void selectTab(final TabCategory tab) {
        if (categoryAdapter == null) {
            return;
        }
        this.selectPosition(this.categoryAdapter.indexOfTab(tab), false);
    }

    /**
     * Tries the owning tab and then the category. On each kind of strip only one of the two
     * lookups finds an item, and the other -1 is ignored by selectPosition.
     */
    public void chooseCategory(final LiveCategory category) {
        if (this.categoryAdapter != null) {
            this.selectPosition(this.categoryAdapter.indexOfTab(category.getTabCategory()), false);
            this.selectPosition(this.categoryAdapter.indexOfCategory(category), false);
        }
        PreferenceHelper.setLastLiveCategory(category);
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this controller's
     * list.
     */
    public List<LiveCategory> getCategories() {
        return this.categories;
    }

    public List<TabCategory> getTabs() {
        return this.tabs;
    }

    /**
     * Null or empty input is ignored. Otherwise the list is copied and the adapter gets fresh
     * category items, which also drops the previous items and their highlight.
     */
    public void setCategories(final List<LiveCategory> categories) {
        if (CollectionUtils.isEmpty(categories)) {
            return;
        }

        this.categories = new LinkedList<>();
        this.categories.addAll(categories);

        if (this.categoryAdapter != null) {
            this.categoryAdapter.setItems(CategoryAdapter.toCategoryItems(categories));
            categoryAdapter.notifyItemsChanged();
        }
    }

    /**
     * Modes 1 and 3 hide the strip; any other value shows it.
     */
    public void updateVisibility(final int mode) {
        this.setCategoryVisibility(mode == 1 || mode == 3 ? View.GONE : View.VISIBLE);
    }

    /**
     * Filtering needs consultation mode plus either the filter switch or a non-empty hidden list.
     */
    private boolean shouldFilterCategories() {
        return QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled()
                && (ConsultationModeUnit.getSettings().isCategoryFilterEnabled()
                || !CollectionUtils.isEmpty(ConsultationModeUnit.getSettings().getHiddenCategories()));
    }

    /**
     * Only panels already created are returned, so before the first LOOKS or EFFECTS request the
     * set can be empty.
     */
    public Set<? extends PresetPanel> getPresetPanels() {
        return FluentIterable.of(
                this.looksPanel,
                this.oldLooksPanel,
                this.effectsPanel).filter(Predicates.notNull()).toSet();
    }

    public LiveBaseFragment createPanel(
            final LiveCategory category, final boolean useNewPanel) {
        LiveBaseFragment newPanel = null;

        // Most consultation categories follow three tiers: ready SKUs give a consultation panel
        // (one brand or several), consultation without ready SKUs gives the Live panel, and
        // without consultation the Camera panel. Cached cases return early and reuse one fragment
        // per controller; the rest create a new fragment on every call.
        switch(category) {
            case EFFECTS:
                if (effectsPanel == null) {
                    effectsPanel = new EffectsPanel();
                    effectsPanel.setCameraController(hostRef.get());
                }

                return  effectsPanel;
            case FAVORITE_LOOKS:
                if (favoritesPanel == null) {
                    favoritesPanel = new FavoriteLookEffectPanel();
                    favoritesPanel.setCameraController(hostRef.get());
                }

                return favoritesPanel;
            case PREMIUM_LOOKS:
                if (premiumLooksPanel == null) {
                    premiumLooksPanel = new PremiumLookEffectPanel();
                    premiumLooksPanel.setCameraController(hostRef.get());
                }

                return premiumLooksPanel;
            case HAIR_COLOR:
                // The old-school check is true only in consultation mode when no SKU matches the
                // live-mode query. Example: consultation on, ready hair SKUs from one vendor, no
                // always-brand-wall: OneBrandHairDyePanel.
                if (hasReadySku(BeautyMode.HAIR_DYE) && !isShowOldSchoolPanel(BeautyMode.HAIR_DYE, SupportedMode.LIVE_MODES)) {
                    if (isShowOneBrandConsultationUI(BeautyMode.HAIR_DYE, SupportedMode.LIVE_MODES)) {
                        newPanel = new face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.OneBrandHairDyePanel();
                    } else {
                        newPanel = new ConsultationHairDyePanel();
                    }
                } else if (isShowOldSchoolPanel(BeautyMode.HAIR_DYE, SupportedMode.LIVE_MODES)) {
                    newPanel = new HairDyePanel2();
                } else {
                    newPanel = new CameraHairPanel();
                }

                break;
            case EYE_LINER:
                // hasNoReadySku is not the opposite of hasReadySku: both are false outside
                // consultation, which is what sends that case to the Camera panel.
                if (hasReadySku(BeautyMode.EYE_LINES)) {
                    if (isOneBrand(BeautyMode.EYE_LINES)) {
                        newPanel = new EyelinerPanel();
                    } else {
                        newPanel = new EyelinerPanel2();
                    }
                } else if (hasNoReadySku(BeautyMode.EYE_LINES)) {
                    newPanel = new LiveEyelinerPanel();
                } else {
                    newPanel = new CameraEyelinerPanel();
                }

                break;
            case EYELASHES:
                // Eyelash SKUs are checked before mascara SKUs, so with both ready the eyelash
                // vendor count decides; the final fallbacks look at the whole eye-lash mode with
                // no subtype.
                if (hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES)) {
                    if (isOneBrand(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES)) {
                        newPanel = new EyelashesPanel();
                    } else {
                        newPanel = new EyelashesPanel2();
                    }
                } else if (hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)) {
                    if (isOneBrand(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)) {
                        newPanel = new EyelashesPanel();
                    } else {
                        newPanel = new EyelashesPanel2();
                    }
                } else if (hasNoReadySku(BeautyMode.EYE_LASHES)) {
                    newPanel = new LiveEyelashesPanel();
                } else {
                    newPanel = new CameraEyelashesPanel();
                }

                break;
            case MASCARA:
                // MASCARA is only listed when mascara SKUs are ready, so this case just chooses
                // between the one-brand and multi-brand panels.
                if (isOneBrand(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)) {
                    newPanel = new face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.OneBrandMascaraPanel();
                } else {
                    newPanel = new face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.MascaraPanel();
                }
                break;
            case EYE_SHADOW:
                // Made once per controller through createEyeShadowPanel and then reused;
                // getEyeShadowPanel returns null until this first runs.
                if (eyeShadowPanel == null) {
                    eyeShadowPanel = createEyeShadowPanel();
                    eyeShadowPanel.setCameraController(hostRef.get());
                }

                return eyeShadowPanel;
            case EYE_BROW:
                if (hasReadySku(BeautyMode.EYE_BROW) && !isShowOldSchoolPanel(BeautyMode.EYE_BROW, SupportedMode.LIVE_MODES)) {
                    if (isShowOneBrandConsultationUI(BeautyMode.EYE_BROW, SupportedMode.LIVE_MODES)) {
                        newPanel = new face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.EyebrowMakeupPanel();
                    } else {
                        newPanel = new face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.ConsultationEyebrowPanel();
                    }
                } else if (isShowOldSchoolPanel(BeautyMode.EYE_BROW, SupportedMode.LIVE_MODES)) {
                    newPanel = new LiveEyebrowPanel();
                } else {
                    newPanel = new CameraEyebrowPanel();
                }

                break;
            case BLUSH:
                // In all-in-one mode the blush panel is fixed, whatever SKUs are ready.
                if (isAllInOneMode) {
                    newPanel = new BlushPanel();
                } else if (hasReadySku(BeautyMode.BLUSH)) {
                    if (isOneBrand(BeautyMode.BLUSH)) {
                        newPanel = new OneBrandBlushPanel();
                    } else {
                        newPanel = new ConsultationBlushPanel();
                    }
                } else if (hasNoReadySku(BeautyMode.BLUSH)) {
                    newPanel = new LiveBlushPanel();
                } else {
                    newPanel = new CameraBlushPanel();
                }

                break;
            case EYE_CONTACT:
                if (hasReadySku(BeautyMode.EYE_CONTACT)) {
                    if (isOneBrand(BeautyMode.EYE_CONTACT)) {
                        newPanel = new face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.OneBrandEyeColorPanel();
                    } else {
                        newPanel = new face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.EyeContactPanel();
                    }
                } else if (hasNoReadySku(BeautyMode.EYE_CONTACT)) {
                    newPanel = new LiveEyeContactPanel();
                } else {
                    newPanel = new CameraEyeColorPanel();
                }

                break;
            case CONTOUR:
                if (hasReadySku(BeautyMode.FACE_CONTOUR) && !isShowOldSchoolPanel(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_MODES)) {
                    // Contour and highlight run the same readiness and old-school checks on
                    // FACE_CONTOUR and differ only in the subtypes used to count vendors: contour
                    // counts CONTOUR and HIGHLIGHT_CONTOUR.
                    if (isShowOneBrandConsultationUI(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_MODES,
                            ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR)) {
                        newPanel = new face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.OneBrandContourPanel();
                    } else {
                        newPanel = new ContourPanel();
                    }
                } else if (isShowOldSchoolPanel(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_MODES)) {
                    newPanel = new FaceContourEffectPanel();
                } else {
                    newPanel = new FaceContourCameraPanel();
                }

                break;
            case HIGHLIGHT:
                if (hasReadySku(BeautyMode.FACE_CONTOUR) && !isShowOldSchoolPanel(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_MODES)) {
                    if (isShowOneBrandConsultationUI(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_MODES,
                            ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR)) {
                        newPanel = new HighlightPanel();
                    } else {
                        newPanel = new HighlightPanel2();
                    }
                } else if (isShowOldSchoolPanel(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_MODES)) {
                    newPanel = new LiveHighlightPanel();
                } else {
                    newPanel = new CameraHighlightPanel();
                }

                break;
            case FOUNDATION:
                // Traced: ready SKUs outside shade-finder mode give the one-brand or multi-brand
                // foundation panel. In shade-finder mode with SKU categories and one vendor,
                // OneBrandShadeFinderPanel. In shade-finder mode otherwise, the code falls
                // through, hasNoReadySku is false because SKUs are ready, and
                // CameraFoundationPanel is built.
                if (hasReadySku(BeautyMode.SKIN_TONER)) {
                    boolean hasOnlyOneSkuVendor = isOneBrand(BeautyMode.SKIN_TONER);
                    if (!ConsultationModeUnit.isShadeFinderMode()) {
                        if (hasOnlyOneSkuVendor) {
                            newPanel = new face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.FoundationPanel();
                        } else {
                            newPanel = new FoundationPanel2();
                        }
                        break;
                    }
                    if (isShadeFinderAvailable() && hasOnlyOneSkuVendor) {
                        newPanel = new OneBrandShadeFinderPanel();
                        break;
                    }
                }
                if (hasNoReadySku(BeautyMode.SKIN_TONER)) {
                    newPanel = new LiveFoundationPanel();
                } else {
                    newPanel = new CameraFoundationPanel();
                }

                break;
            case HAIR:
                if (hairPanel == null) {
                    Log.d("LiveCategoryCtrl", "create new cameraHairCategoryPanel");
                    hairPanel = new CameraHairCategoryPanel();
                    hairPanel.setCameraController(hostRef.get());
                }
                Log.d("LiveCategoryCtrl", "return cameraHairCategoryPanel");
                return hairPanel;
            case LOOKS:
                // Consultation mode always uses LooksPanel; otherwise useNewPanel picks the paging
                // panel over the older one. Each variant is cached on its own field.
                if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled()) {
                    if (this.looksPanel == null) {
                        this.looksPanel = new LooksPanel();
                        this.looksPanel.setCameraController(hostRef.get());
                    }
                    return this.looksPanel;
                }

                if (useNewPanel) {
                    if (pagingLooksPanel == null) {
                        pagingLooksPanel = new LookEffectPanel();
                        pagingLooksPanel.setCameraController(hostRef.get());
                    }
                    return pagingLooksPanel;
                }

                if (this.oldLooksPanel == null) {
                    this.oldLooksPanel = new LookPanel();
                    this.oldLooksPanel.setCameraController(hostRef.get());
                }

                return oldLooksPanel;

            case SKINCARE:
                // Advisors get SkincarePanel and customers get SkincareVideoPanel. Outside video
                // consultation no panel is chosen, and requireNonNull below throws.
                if (VideoConsultationUtility.isEnabled()) {
                    if (!isBeautyAdvisor) {
                        if (skincareVideoPanel == null) {
                            skincareVideoPanel = new SkincareVideoPanel();
                            skincareVideoPanel.setCameraController(hostRef.get());
                        }
                        return skincareVideoPanel;
                    } else {
                        if (skincarePanel == null) {
                            skincarePanel = new SkincarePanel();
                            skincarePanel.setCameraController(hostRef.get());
                        }
                        return skincarePanel;
                    }
                }
                break;
            case LIP_COLOR:
                if (isAllInOneMode) {
                    newPanel =  new face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.LipstickPanel2();
                } else if (hasReadySku(BeautyMode.LIP_STICK)) {
                    if (isOneBrand(BeautyMode.LIP_STICK)) {
                        newPanel = new OneBrandLipstickPanel();
                    } else {
                        newPanel = new ConsultationLipstickPanel();
                    }
                } else if (hasNoReadySku(BeautyMode.LIP_STICK)) {
                    newPanel = new LipColorPanel();
                } else {
                    newPanel = new CameraLipstickPanel();
                }
                break;
            case ALL:
                // Outside all-in-one mode ALL leaves the panel null, so requireNonNull below
                // throws.
                if (isAllInOneMode) {
                    newPanel = new ProductPanel();
                }
                break;
            case NONE:
                return this.getNonePanel();
            default:
                break;
        }

        // Only freshly created panels reach this point; they receive the camera controller here,
        // while cached panels received it once when they were made.
        Objects.requireNonNull(newPanel).setCameraController(hostRef.get());

        ConsultationModeUnit.log("LiveCategoryCtrl", "camera panel fragment is " + newPanel);

        return newPanel;
    }

    /**
     * Static because the choice depends only on global settings and SKU data; the caller stores
     * the result and sets its controller.
     */
    private static LiveBaseFragment createEyeShadowPanel() {
        LiveBaseFragment tmpPanel;
        if (isAllInOneMode) {
            tmpPanel = new EyeShadowPanel3();
        } else if (hasReadySku(BeautyMode.EYE_SHADOW)) {
            if (isOneBrand(BeautyMode.EYE_SHADOW)) {
                tmpPanel = new EyeShadowPanel2();
            } else {
                tmpPanel = new EyeShadowPanel4();
            }
        } else if (hasNoReadySku(BeautyMode.EYE_SHADOW)) {
            tmpPanel = new LiveEyeShadowPanel();
        } else {
            tmpPanel = new CameraEyeShadowPanel();
        }
        return tmpPanel;
    }

    public LiveBaseFragment getEyeShadowPanel() {
        return this.eyeShadowPanel;
    }

    private static boolean isShadeFinderAvailable() {
        return ConsultationModeUnit.isShadeFinderMode() && ShadeFinderUtils.hasSkuCategories();
    }

    /**
     * The SKU query runs even when consultation is off, but the result is then always false. An
     * empty subtype array is passed through unchanged to getReadySkus.
     */
    private static boolean hasReadySku(final BeautyMode beautyMode, final ItemSubType... itemSubType) {
        final boolean isConsultationEnabled = QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled();
        final boolean hasReadySku = !SkuManager3.getInstance().getReadySkus(beautyMode.getFeatureType().toString(), itemSubType).isEmpty();

        ConsultationModeUnit.log("LiveCategoryCtrl", "Consultation enabled " + isConsultationEnabled + " hasReadySku " + hasReadySku + " for BeautyMode " + beautyMode + " and for ItemSubType " + Lists.newArrayList(itemSubType));

        return isConsultationEnabled && hasReadySku;
    }

    /**
     * True only in consultation mode with no ready SKUs; outside consultation it is false, like
     * hasReadySku.
     */
    private static boolean hasNoReadySku(final BeautyMode beautyMode, final ItemSubType... itemSubType) {
        final boolean isConsultationEnabled = QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled();
        final boolean hasReadySku = SkuManager3.getInstance().getReadySkus(beautyMode.getFeatureType().toString(), itemSubType).isEmpty();

        return isConsultationEnabled && hasReadySku;
    }

    /**
     * Counts SKUs for the mode, subtypes and supported modes after applying the whitelist and
     * non-deleted settings. It is true only in consultation mode with no match, which picks the
     * older panel classes.
     */
    private static boolean isShowOldSchoolPanel(final BeautyMode beautyMode, final Set<SupportedMode> supportedModes, final ItemSubType... itemSubType) {
        final boolean isConsultationEnabled = QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled();
        final boolean hasNoSkuVendor = SkuManager3.getInstance().queryAll(new SkuFilter.SkuQueryBuilder().setType(beautyMode.getFeatureType().toString()).setSubTypes(Arrays.asList(itemSubType)).setSkuSupportedMode(supportedModes).setWhiteList(SkuUnit2.getWhiteList()).setIncludeNonDeletedSkus(SkuUnit2.shouldShowNonDeleted()).setUseOnlyWhiteListSkus(SkuUnit2.isWhiteListMode()).build()).isEmpty();

        ConsultationModeUnit.log("LiveCategoryCtrl", "[isShowOldSchoolPanel] SkuUnit.getSkuWhiteList() " + SkuUnit2.getWhiteList() + " SkuUnit.isNeedShowNonDeletedSku() " + SkuUnit2.shouldShowNonDeleted());
        ConsultationModeUnit.log("LiveCategoryCtrl", "[isShowOldSchoolPanel] Consultation enabled " + isConsultationEnabled + " hasNoSkuVendor " + hasNoSkuVendor + " for BeautyMode " + beautyMode + " and for ItemSubType " + Lists.newArrayList(itemSubType) + " and for supportedModes " + supportedModes);

        return isConsultationEnabled && hasNoSkuVendor;
    }

    /**
     * Shorthand that counts vendors across consultation modes instead of live modes.
     */
    private static boolean isOneBrand(final BeautyMode beautyMode, final ItemSubType... itemSubType) {
        return isShowOneBrandConsultationUI(beautyMode, SupportedMode.CONSULTATION_MODES, itemSubType);
    }

    /**
     * True only in consultation mode with exactly one matching vendor and the brand wall not
     * forced. Example: two vendors give a size of 2, so the multi-brand panel is used.
     */
    private static boolean isShowOneBrandConsultationUI(final BeautyMode beautyMode, final Set<SupportedMode> supportedModes, final ItemSubType... itemSubType) {
        final boolean isConsultationEnabled = QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled();
        final boolean hasOnlyOneSkuVendor = SkuManager3.getInstance().queryVendors(new SkuFilter.SkuQueryBuilder().setType(beautyMode.getFeatureType().toString()).setSubTypes(Arrays.asList(itemSubType)).setSkuSupportedMode(supportedModes).setWhiteList(SkuUnit2.getWhiteList()).setIncludeNonDeletedSkus(SkuUnit2.shouldShowNonDeleted()).setUseOnlyWhiteListSkus(SkuUnit2.isWhiteListMode()).build()).size() == 1;
        final boolean isAlwaysShowBrandWall = ConsultationModeUnit.isAlwaysShowBrandWall();

        ConsultationModeUnit.log("LiveCategoryCtrl", "[isShowOneBrandConsultationUI] SkuUnit.getSkuWhiteList() " + SkuUnit2.getWhiteList() + " SkuUnit.isNeedShowNonDeletedSku() " + SkuUnit2.shouldShowNonDeleted());
        ConsultationModeUnit.log("LiveCategoryCtrl", "[isShowOneBrandConsultationUI] Consultation enabled " + isConsultationEnabled + " hasOnlyOneSkuVendor " + hasOnlyOneSkuVendor  + " isAlwaysShowBrandWall " + isAlwaysShowBrandWall + " for BeautyMode " + beautyMode + " and for ItemSubType " + Lists.newArrayList(itemSubType) + " and for supportedModes " + supportedModes);
        return isConsultationEnabled && hasOnlyOneSkuVendor && !isAlwaysShowBrandWall;
    }

    private final UiCache uiCache = new UiCache();

    /** The panels made ahead of their first opening. */
    public UiCache getUiCache() {
        return uiCache;
    }

    /** Makes the looks panel and the makeup menu before a tab first opens them. */
    public final class UiCache {
        /**
         * In consultation mode caching looks fills looksPanel, and otherwise oldLooksPanel, since
         * useNewPanel is false; later createPanel calls with those settings return the same
         * fragment.
         */
        public void cache(boolean looks, boolean makeupMenu) {
            if (looks) {
                createPanel(LiveCategory.LOOKS, false);
            }
            if (makeupMenu) {
                getNonePanel();
            }
        }
    }

    /**
     * Made once. The video-mode flag is copied at creation, and enterVideoMode and exitVideoMode
     * keep it up to date afterwards.
     */
    public LiveMakeupMenuPanel getNonePanel() {
        if (nonePanel == null) {
            nonePanel = new LiveMakeupMenuPanel();
            nonePanel.setCameraController(hostRef.get());
            nonePanel.setVideoMode(isVideoMode);
        }

        return nonePanel;
    }


    /**
     * No selection is reported before this is set, including the one the constructor makes.
     */
    public void setCategoryListener(final CameraListenerHolder listener) {
        categoryListener = listener;
    }

    void showFavoriteRedDot() {
        this.bottomTabs.showRedDot();
    }

    void hideFavoriteRedDot() {
        this.bottomTabs.hideRedDot();
    }

    /**
     * The static flag change affects every instance and any tab layout chosen from now on; the
     * bottom labels and the menu panel are switched at once.
     */
    void enterVideoMode() {
        isVideoMode = true;
        if (this.nonePanel != null) {
            this.nonePanel.setVideoMode(true);
        }
        this.bottomTabs.showVideoLabels();
        if (this.categoryRecyclerView != null) {
            this.categoryRecyclerView.requestLayout();
        }
    }

    void exitVideoMode() {
        isVideoMode = false;
        if (this.nonePanel != null) {
            this.nonePanel.setVideoMode(false);
        }
        this.bottomTabs.showPhotoLabels();
        if (this.categoryRecyclerView != null) {
            this.categoryRecyclerView.requestLayout();
        }
    }

    public void setNonePanelEnabled(final boolean enabled) {
        if (this.nonePanel != null) {
            this.nonePanel.setVideoMode(enabled);
        }
    }

    /**
     * onCategoryChosen comes from category items, and onTabChosen from tab items and the bottom
     * bar; each selection sends only one of them.
     */
    public interface CameraListenerHolder {
        void onCategoryChosen(final LiveCategory category);

        void onTabChosen(final TabCategory tab);
    }

    public enum TabCategory {
        EFFECTS("effects", R.string.bottomToolBarTab_EFFECTS),
        HAIR("hair", R.string.bottomToolBarTab_HAIR),
        /**
         * Text id 0 means no label; CategoryViewHolder shows this tab as an icon so no string
         * lookup is made with it.
         */
        FAVORITE_LOOKS("my_favorite", 0),
        LOOKS("looks", R.string.bottomToolBarTab_LOOKS),
        MAKEUP("makeup", R.string.bottomToolBarTab_MAKEUP),
        SKINCARE("skincare", R.string.beautifier_skincare),
        PREMIUM("premium", R.string.bottomToolBarTab_PREMIUM),
        ALL("all", R.string.beautifier_all),
        NONE("", 0);

        private final String eventName;
        private final int textId;

        TabCategory(final String eventName, final int textId) {
            this.eventName = eventName;
            this.textId = textId;
        }

        public final String getEventName() {
            return this.eventName;
        }

        public final int getTextId() {
            return this.textId;
        }

        /**
         * Returns the first tab whose event name matches. An unknown or null name gives NONE,
         * since equals(null) is false for every tab.
         */
        public static TabCategory fromEventName(final String eventName) {
            for (final TabCategory category : values()) {
                if (category.getEventName().equals(eventName)) {
                    return category;
                }
            }

            return NONE;
        }
    }

    public static enum LiveCategory {
        EFFECTS(R.string.bottomToolBarTab_EFFECTS, "filters",
                "EFFECTS", TabCategory.EFFECTS, SkuBeautyMode.FeatureType.UNDEFINED),
        FAVORITE_LOOKS(0, "",
                "FAVORITE_LOOKS", TabCategory.FAVORITE_LOOKS, SkuBeautyMode.FeatureType.UNDEFINED),
        PREMIUM_LOOKS(R.string.bottomToolBarTab_PREMIUM, "",
                "PREMIUM_LOOKS", TabCategory.PREMIUM, SkuBeautyMode.FeatureType.UNDEFINED),
        LOOKS(R.string.makeup_mode_looks, "looks",
                "LOOKS", TabCategory.LOOKS, SkuBeautyMode.FeatureType.UNDEFINED),
        /**
         * Shares its event and display names with HAIR_COLOR but belongs to the HAIR tab, so the
         * same feature opens from either strip.
         */
        HAIR(R.string.makeup_mode_hair, "haircolor",
                "HAIR_COLOR", TabCategory.HAIR, SkuBeautyMode.FeatureType.HAIR_DYE),
        EYE_LINER(R.string.beautifier_eye_lines, "eyeliner",
                "EYE_LINER", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_LINE),
        EYELASHES(R.string.beautifier_eye_lashes, "eyelashes",
                "EYELASHES", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_LASH),
        MASCARA(R.string.eyelashes_category_mascara, "mascara",
                "MASCARA", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_LASH),
        EYE_SHADOW(R.string.beautifier_eye_shadow, "eyeshadow",
                "EYE_SHADOW", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_SHADOW),
        LIP_COLOR(R.string.beautifier_lip_stick, "lipcolor",
                "LIP_COLOR", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.LIPSTICK),
        BLUSH(R.string.beautifier_complexion, "blush",
                "BLUSH", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.BLUSH),
        EYE_BROW(R.string.beautifier_eye_brow, "eyebrows",
                "EYE_BROW", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_BROW),
        EYE_CONTACT(R.string.beautifier_eye_contact, "eyecolor",
                "EYE_CONTACT", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_CONTACT),
        FOUNDATION(R.string.beautifier_skin_whiten, "foundation",
                "FOUNDATION", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.SKIN_TONE),
        HAIR_COLOR(R.string.makeup_mode_hair, "haircolor",
                "HAIR_COLOR", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.HAIR_DYE),
        HIGHLIGHT(R.string.beautifier_face_highlight, "highlight",
                "HIGHLIGHT", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN),
        CONTOUR(R.string.beautifier_face_contour, "contour",
                "CONTOUR", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN),
        SKINCARE(R.string.beautifier_skincare, "skincare",
                "SKINCARE", TabCategory.SKINCARE, SkuBeautyMode.FeatureType.SKIN_CARE),
        ALL(R.string.beautifier_all, "all",
                "ALL", TabCategory.ALL, SkuBeautyMode.FeatureType.UNDEFINED),
        /**
         * NONE is placed under MAKEUP, so chooseCategory and selectCategory treat it as belonging
         * to that tab.
         */
        NONE(0, "", "", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.UNDEFINED);

        private final int textId;
        private final String eventName;
        private final String enumName;
        private final TabCategory tabCategory;
        private final SkuBeautyMode.FeatureType featureType;
        /**
         * Returned by fromModeAndSubType for any mode with no mapping, including UNDEFINED.
         */
        private static final LiveCategory defaultCategory = LOOKS;

        private LiveCategory(final int textId, final String eventName, final String enumName, final TabCategory tabCategory, final SkuBeautyMode.FeatureType featureType) {
            this.textId = textId;
            this.eventName = eventName;
            this.enumName = enumName;
            this.tabCategory = tabCategory;
            this.featureType = featureType;
        }

        @Override
        public String toString() {
            return this.enumName;
        }

        public TabCategory getTabCategory() {
            return this.tabCategory;
        }

        public int getTextId() {
            return this.textId;
        }

        public SkuBeautyMode.FeatureType getFeatureType() {
            return this.featureType;
        }

        /**
         * A hair-mode intent always opens HAIR. A disallowed hair-dye request is treated as
         * UNDEFINED, which resolves to LOOKS.
         */
        public static LiveCategory fromIntent(final BeautyMode beautyMode, final Intent intent, final String subTypeName, final String defaultSku) {
            if (CameraCtrl.isHairMode(intent)) {
                return HAIR;
            }

            return fromSubTypeName(isModeAllowed(beautyMode, intent) ? beautyMode : BeautyMode.UNDEFINED, subTypeName, defaultSku);
        }

        /**
         * First match in declaration order wins. Categories that share a feature resolve to the
         * earlier one: HAIR before HAIR_COLOR, EYELASHES before MASCARA, HIGHLIGHT before CONTOUR,
         * and EFFECTS for UNDEFINED.
         */
        public static LiveCategory fromFeatureName(final String featureName) {
            for (final LiveCategory category : values()) {
                if (category.getFeatureType().toString().equals(featureName)) {
                    return category;
                }
            }

            return NONE;
        }

        /**
         * An explicit subtype name wins. Without one, the subtype of the deep-linked SKU is looked
         * up, using whitelist status for the lookup. With neither, the subtype stays NONE.
         */
        private static LiveCategory fromSubTypeName(final BeautyMode beautyMode, final String subTypeName, final String defaultSku) {
            ItemSubType subType = ItemSubType.NONE;
            if (!TextUtils.isEmpty(subTypeName)) {
                subType = ItemSubType.fromName(beautyMode, subTypeName);
            } else if (!TextUtils.isEmpty(defaultSku)) {
                subType = ItemSubType.fromName(beautyMode, SkuManager3.getInstance().getSku(defaultSku, SkuUnit2.isWhiteListed(defaultSku)).getSubType());
            }

            return fromModeAndSubType(beautyMode, subType);
        }

        private static LiveCategory fromModeAndSubType(final BeautyMode beautyMode, final ItemSubType subType) {
            switch (beautyMode) {
                case EYE_LINES:
                    return EYE_LINER;
                case EYE_LASHES:
                    // Outside consultation, eye-lash links always open EYELASHES, even for a
                    // mascara subtype.
                    if (QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled()) {
                        switch (subType) {
                            case EYELASHES:
                                return EYELASHES;
                            case MASCARA:
                                return MASCARA;
                        }
                    }
                    return EYELASHES;
                case EYE_SHADOW:
                    return EYE_SHADOW;
                case EYE_BROW:
                    return EYE_BROW;
                case EYE_CONTACT:
                    return EYE_CONTACT;
                case BLUSH:
                    return BLUSH;
                case LIP_STICK:
                    return LIP_COLOR;
                case SKIN_TONER:
                    return FOUNDATION;
                case FACE_CONTOUR:
                    // Only a HIGHLIGHT subtype opens highlight; every other face-contour subtype
                    // opens CONTOUR.
                    switch (subType) {
                        case HIGHLIGHT:
                            return HIGHLIGHT;
                        case CONTOUR:
                            return CONTOUR;
                    }
                    return CONTOUR;
                case HAIR_DYE:
                    return HAIR_COLOR;
                default:
                    return defaultCategory;
            }
        }

        private static boolean isModeAllowed(final BeautyMode beautyMode, final Intent intent) {
            // && binds tighter than ||: the mode is allowed when the intent asks for shop camera
            // mode, when hair dye is enabled, or when the mode is not hair dye. A null intent only
            // removes the first check.
            return intent != null && intent.getBooleanExtra("ShopCameraMode", false) || ConsultationModeUnit.isHairDyeEnabled() || beautyMode != BeautyMode.HAIR_DYE;
        }
    }
}
