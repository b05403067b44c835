package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode

import com.pf.ymk.model.BeautyMode
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import java.util.concurrent.ExecutionException

class BlushPanel: AIProductBasePanel() {

    override fun getBeautyMode(): BeautyMode
        = BeautyMode.BLUSH

    override fun applyPalette(isApplyClick: Boolean) {
        // 先取出颜色代码
        val productCodes = if (isApplyClick) AIProductBasePanel.getRecommendedPatternIds(beautyMode) else AIProductBasePanel.getDefaultPatternIds(beautyMode)
        // Null or empty codes leave the current effect untouched.
        if (CollectionUtils.isEmpty(productCodes)) {
            return
        }

        // 当前选中的图案不可用时不应用
        val presentIndex = patternAdapter?.getSelectedPosition() ?: -1
        // Nothing is applied either while patternAdapter is not set yet.
        val patternAvailable = patternAdapter?.isPatternAvailable(presentIndex) == true
        if (!patternAvailable) {
            return
        }

        // 先计算出颜色谱
        val paletteColors = productCodes?.map { productCode -> AIProductBasePanel.createColor(beautyMode, productCode) }!!

        val patternId = patternAdapter?.getCurrentItem()?.pattern?.patternId ?: return
        // The pattern id is stored in PanelDataCenter once the effect has been applied.

        val job = applyEffectCtrl.createEffectBuilder(beautyMode)
            .setPatternId(patternId)
            .setPaletteId("ai_product")
            .setColors(paletteColors)
            .build()

        try {
            // get() blocks until the apply finishes. Interruption or failure ends the method
            // without storing the pattern id; a failure is logged.
            applyEffectCtrl.applyEffect(job).get()
            PanelDataCenter.applyPatternId(beautyMode, patternId)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: ExecutionException) {
            Log.e("BlushPanel", "applyEffect failed", e)
        }
    }
}
