package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.cyberlink.beautycircle.model.network.NetworkStore;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.pf.common.futures.AbstractFutureCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.MakeupDownloadHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.CartViewHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The looks of the live camera (the panel used when the paging look panel is not): the live looks
 * in a list; picking one applies the whole look to the preview. A look sent by an event or a deep
 * link waits until the panel can apply it.
 */
public class LookPanel extends PresetPanel {
    private static final String TAG = "LookPanel";

    /** Told when the applied look changes (for example, to draw its name on a video). */
    public interface LookChangedListener {
        void onLookChanged(YMKPrimitiveData.LookKind look);
    }

    @Nullable private LookChangedListener lookChangedListener;
    @Nullable private String pendingLookGuid;
    @Nullable private String appliedLookGuid;
    private boolean photoMode = true;

    /** The job that applies the whole look. */
    public static ListenableFuture<ApplyEffectCtrl.EffectJob> createLookJob(@Nullable ApplyEffectCtrl ctrl, @Nullable YMKPrimitiveData.PrimitiveKind look) {
        if (ctrl == null || look == null) {
            return Futures.immediateFailedFuture(new IllegalArgumentException("no look"));
        }
        return Futures.immediateFuture((ApplyEffectCtrl.EffectJob) ctrl.builder(look, input -> input).build());
    }

    @NonNull
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Intent intent = getActivity() == null ? null : getActivity().getIntent();
        // A look sent to the camera to apply ("Guid" with "IS_APPLY_EFFECT", or a link's "Guid") waits for the list.
        if (intent != null && (intent.getBooleanExtra("IS_APPLY_EFFECT", false) || intent.hasExtra("Guid"))) {
            setPendingLook(intent.getStringExtra("Guid"));
            intent.removeExtra("IS_APPLY_EFFECT");
            intent.removeExtra("Guid");
        }
        initShopButton(intent);
        initPanel();
    }

    /** The shop camera's Shop button opens the products bar of the applied look; other cameras show none. */
    private void initShopButton(@Nullable Intent intent) {
        final View shopButton = rootView.findViewById(R.id.shop_the_look_button);
        final boolean shopCamera = CameraCtrl.isShopCamera(intent);
        shopButton.setVisibility(shopCamera ? View.VISIBLE : View.GONE);
        if (shopCamera) {
            shopButton.setOnClickListener(v -> openProducts());
        }
    }

    /** Asks the store for the applied look's products and shows them in the products bar. */
    private void openProducts() {
        if (TextUtils.isEmpty(appliedLookGuid)) {
            return;
        }
        FutureHelper.addCallback(NetworkStore.INSTANCE.queryProductByLooks(Collections.singletonList(appliedLookGuid)),
                ActivityGuard.guard(ActivityGuard.of(getActivity()), new AbstractFutureCallback<List<QueryProductByLookResponse>>() {
                    @Override
                    public void onSuccess(List<QueryProductByLookResponse> products) {
                        if (CollectionUtils.isEmpty(products) || products.get(0) == null) {
                            return;
                        }
                        final Bundle bundle = new Bundle();
                        bundle.putString("KEY_LOOK_INFO", products.get(0).toString());
                        bundle.putBoolean("KEY_IS_BA", false);
                        bundle.putBoolean("KEY_SHOW_LOOK_SECTION", false);
                        bundle.putBoolean("KEY_IS_SHOP_LOOK_CAM", true);
                        CartViewHelper.showCartDialog(getActivity(), R.id.shop_products_container, cameraUi.getShoppingCartWidget(), bundle);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.e(TAG, "query the look's products", throwable);
                    }
                }));
    }

    public void setLookChangedListener(@Nullable LookChangedListener listener) {
        lookChangedListener = listener;
    }

    /** Photo or video: the panel keeps it for the event logs. */
    public void setPhotoMode(boolean photoMode) {
        this.photoMode = photoMode;
    }

    public boolean isPhotoMode() {
        return photoMode;
    }

    /** The favourites tab shows only the looks the user saved. */
    public boolean isFavoriteTab() {
        return false;
    }

    /** Keeps a look to apply once the panel is ready (an event look or a deep link). */
    public void setPendingLook(@Nullable String lookGuid) {
        pendingLookGuid = lookGuid;
    }

    public void applyPendingLook() {
        final String guid = pendingLookGuid;
        pendingLookGuid = null;
        if (!TextUtils.isEmpty(guid)) {
            applyLook(guid);
        }
    }

    public void applyEventLook() {
        applyPendingLook();
    }

    @Nullable
    public String getAppliedLookGuid() {
        return appliedLookGuid;
    }

    @Override
    protected void loadPresets() {
        addDisposable(PanelDataCenter.getLiveLooksAsync()
                .map(guids -> {
                    final List<Preset> presets = new ArrayList<>();
                    for (Object guid : guids) {
                        final YMKPrimitiveData.PrimitiveKind look = PanelDataCenter.getLookById(String.valueOf(guid));
                        presets.add(new Preset(String.valueOf(guid), look == null || TextUtils.isEmpty(look.getName()) ? String.valueOf(guid) : look.getName()));
                    }
                    return presets;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showPresets, error -> Log.e(TAG, "load looks", error)));
    }

    /** Shows the looks and picks the pending one when it is listed. */
    private void showPresets(List<Preset> presets) {
        setPresets(presets);
        for (int i = 0; i < presets.size(); i++) {
            if (presets.get(i).id.equals(pendingLookGuid)) {
                pendingLookGuid = null;
                select(i);
            }
        }
        // A look sent to the camera that is not here yet is downloaded, then listed and picked.
        final String lookGuid = pendingLookGuid;
        if (!TextUtils.isEmpty(lookGuid) && !PanelDataCenter.hasLook(lookGuid)) {
            addDisposable(MakeupDownloadHelper.DownloadSessionBuilder.forGuids(Collections.singletonList(lookGuid))
                    .setMinVersion(TemplateUtils.CURRENT_VERSION).build().download(true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(guid -> loadPresets(), error -> {
                        Log.e(TAG, "download look", error);
                        // A look that can't be had is told, as the paging look panel tells it (and acked in a call).
                        ToastUtils.showText("no such look: guid=" + lookGuid);
                        if (cameraSettings.isConnected()) {
                            consultationMsg.onSendAck(MessageHelper.Error.LOOK_NOT_FOUND);
                        }
                    }));
        }
    }

    @Override
    protected void applyPreset(@NonNull Preset preset) {
        applyLook(preset.id);
    }

    private void applyLook(final String lookGuid) {
        if (camera == null || camera.getCamera() == null) {
            pendingLookGuid = lookGuid;
            return;
        }
        final ApplyEffectCtrl ctrl = camera.getCamera().getApplyEffectCtrl();
        final YMKPrimitiveData.PrimitiveKind look = PanelDataCenter.getLookById(lookGuid);
        // A look the data center hasn't got (NONE) fails as a failed apply does: its id isn't recorded.
        Futures.addCallback(Futures.transformAsync(createLookJob(ctrl, look == YMKPrimitiveData.PrimitiveKind.NONE ? null : look), ctrl::apply, Runnable::run), new AbstractFutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                appliedLookGuid = lookGuid;
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "apply look", throwable);
            }
        }, r -> AndroidSchedulers.mainThread().scheduleDirect(r));
        if (lookChangedListener != null && look instanceof YMKPrimitiveData.LookKind) {
            lookChangedListener.onLookChanged((YMKPrimitiveData.LookKind) look);
        }
    }
}
