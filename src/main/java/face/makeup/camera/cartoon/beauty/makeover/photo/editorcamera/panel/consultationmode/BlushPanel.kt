package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode

import com.pf.ymk.model.BeautyMode
import com.pf.common.utility.CollectionUtils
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
        // This needs patternAdapter to be set, because a null adapter throws here.
        val patternAvailable = patternAdapter?.isPatternAvailable(presentIndex)!!
        if (!patternAvailable) {
            return
        }

        // 先计算出颜色谱
        val paletteColors = productCodes?.map { productCode -> AIProductBasePanel.createColor(beautyMode, productCode) }!!

        val patternId = patternAdapter?.getCurrentItem()?.pattern?.patternId ?: return
        // The pattern id is stored in PanelDataCenter before the effect is built and applied.
        PanelDataCenter.applyPatternId(beautyMode, patternId)

        val job = applyEffectCtrl.createEffectBuilder(beautyMode)
            .setPatternId(patternId)
            .setPaletteId("ai_product")
            .setColors(paletteColors)
            .build()

        try {
            // get() blocks until the apply finishes. Interruption or failure ends the method
            // silently.
            applyEffectCtrl.applyEffect(job).get()
        } catch (ignore: InterruptedException) {
        } catch (ignore: ExecutionException) {
        }
    }
}
