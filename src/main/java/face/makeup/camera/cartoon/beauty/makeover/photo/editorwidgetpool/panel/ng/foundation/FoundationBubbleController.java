/*
 * Shows a cushion image and an animated play button for SKUs of one brand, and switches between a
 * bubble state and a play state. showForSku picks the image by SKU id and enters the play state. A
 * tap on the cushion or the play button shows the bubble, shows a one-time hint and hides the play
 * button. The bubble view calls onBubbleIdle to go back to the play state. Whether cushionView is
 * visible decides if idle callbacks and showCushion do anything, and dismiss cancels a pending
 * hint hide before raising the panel's intensity.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.foundation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;

/*package-private*/
final class FoundationBubbleController implements BubbleListener {
    private final FaceFoundationPanel panel;

    private final FoundationBubbleView bubbleView;
    private final ImageView cushionView;
    private final Animation jumpAnimation;
    /**
     * VariableID: R.id.foundation_cushion_play
     */
    private final View cushionPlayView;
    private final ViewGroupHelper hintHelper;
    /**
     * Set only while the guide hint is on screen; it nulls itself when run, so a non-null value
     * means a hide is still posted on the bubble view's handler.
     */
    private Runnable hideRunnable;

    FoundationBubbleController(final FaceFoundationPanel panel) {
        this.panel = panel;
        bubbleView = (FoundationBubbleView) panel.findView(R.id.foundation_bubble);
        bubbleView.listener = this;
        cushionView = (ImageView) panel.findView(R.id.foundation_cushion);
        jumpAnimation = AnimationUtils.loadAnimation(panel.getActivity(), R.anim.foundation_jump_up);
        cushionPlayView = panel.findView(R.id.foundation_cushion_play);
        cushionPlayView.setOnClickListener(onCushionClickListener);

        hintHelper = ViewGroupHelper.create(panel, R.id.foundation_bubble_hint_image, R.id.foundation_bubble_hint_text);

        // Everything starts gone until showForSku finds a matching SKU.
        hideAll();
    }

    /**
     * 判斷該 Sku 是否需要顯示 LANEIGE 的「氣墊粉餅」
     */
    void showForSku(final SkuMetadata metadata) {
        if (isLaneigeSku(metadata)) {
            cushionView.setImageResource(getCushionResId(metadata.getSkuId()));
            showCushion();
        } else {
            hideAll();
        }
    }

    /**
     * skuId must be non-null, since a String switch throws NullPointerException on null; any id
     * other than the two listed falls back to the same drawable as the second case and is logged.
     */
    static int getCushionResId(final String skuId) {
        final int resId;
        switch (skuId) {
            case "LAN_20150611_FD_01":
                resId = R.drawable.bb_cushion_ad;
                break;
            case "LAN_20150611_FD_02":
                resId = R.drawable.bb_cushion_pc;
                break;
            default:
                resId = R.drawable.bb_cushion_pc;
                Log.d("FoundationBubbleUnit", "Unknown SkuID: " + skuId);
                break;
        }

        return resId;
    }

    static boolean isLaneigeSku(final SkuMetadata metadata) {
        final String brand = metadata.getBrandName();
        // equalsIgnoreCase returns false for a null brand, so SKUs without a brand name count as
        // non-matching.
        return "Laneige".equalsIgnoreCase(brand);
    }

    void dismiss() {
        if (hideRunnable != null) {
            // Removing the posted callback and then running it hides the hint at once and keeps it
            // from running a second time later.
            bubbleView.handler.removeCallbacks(hideRunnable);
            hideRunnable.run();
        }
        panel.increaseIntensity();
    }

    public void onBubbleIdle() {
        if (!isCushionVisible()) {
            return;
        }

        Log.v("FoundationBubbleUnit", "onBubbleIdle");

        showBubbleHideCushion();
    }

    private boolean isCushionVisible() {
        return cushionView.getVisibility() == View.VISIBLE;
    }

    /**
     * Returning early while the cushion is already visible keeps a repeated showForSku from
     * restarting the jump animation; the image is still updated, because showForSku sets it before
     * calling here.
     */
    private void showCushion() {
        if (isCushionVisible()) {
            return;
        }
        cushionView.setVisibility(View.VISIBLE);
        showBubbleHideCushion();
    }

    void hideAll() {
        bubbleView.setVisibility(View.GONE);
        cushionView.setVisibility(View.GONE);
        setPlayVisible(false);
    }

    private void onCushionClicked() {
        showGuideOnce();

        // just show bubble
        bubbleView.setVisibility(View.VISIBLE);
        setPlayVisible(false);
    }

    private void showBubbleHideCushion() {
        // just hide bubble
        bubbleView.setVisibility(View.GONE);
        setPlayVisible(true);
    }

    private void setPlayVisible(final boolean visible) {
        // Tapping the cushion reaches onCushionClicked only in the play state; in the bubble state
        // its listener is removed, so taps do nothing until onBubbleIdle.
        if (visible) {
            cushionPlayView.startAnimation(jumpAnimation);
            cushionPlayView.setVisibility(View.VISIBLE);
            cushionView.setOnClickListener(onCushionClickListener);
        } else {
            cushionPlayView.clearAnimation();
            cushionPlayView.setVisibility(View.GONE);
            cushionView.setOnClickListener(null);
        }
    }

    private void showGuideOnce() {
        // The flag is written right after the hint is shown, so the hint appears at most once
        // while the preference keeps the flag; the runnable hides it after 2000 ms unless dismiss
        // runs it sooner.
        if (PreferenceHelper.getBoolean("HAS_SHOWN_LANEIGE_BB_CUSHION_GUIDE", false)) {
            return;
        }
        hintHelper.show();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hideRunnable = null;
                hintHelper.hide();
            }
        };
        bubbleView.handler.postDelayed(hideRunnable, 2000);
        PreferenceHelper.setBoolean("HAS_SHOWN_LANEIGE_BB_CUSHION_GUIDE", true);
    }

    /**
     * Field initializers run before the constructor body, so this listener is already assigned
     * when the constructor attaches it to the play view.
     */
    private final View.OnClickListener onCushionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onCushionClicked();
        }
    };
}
