/*
 * Applies the eye shadow palette for the AI product panel. It takes recommended product codes on
 * an apply click and default ones otherwise, and stops when there are none or the selected pattern
 * is unavailable. Each code then becomes a color entry with the mode's intensity. buildRequest
 * wraps those colors into effect params, the builder's first effect is stored in PanelDataCenter,
 * and the apply call blocks the calling thread until it finishes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode

import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.makeupcam.camera.PaletteInfo
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import java.util.concurrent.ExecutionException

class EyeShadowPanel3: AIProductBasePanel() {

    override fun getBeautyMode(): BeautyMode
        = BeautyMode.EYE_SHADOW

    override fun applyPalette(isApplyClick: Boolean) {
        // 先取出颜色代码
        val productCodes = if (isApplyClick) AIProductBasePanel.getRecommendedPatternIds(beautyMode) else AIProductBasePanel.getDefaultPatternIds(beautyMode)
        if (CollectionUtils.isEmpty(productCodes)) {
            return
        }

        // 当前选中的图案不可用时不应用
        val presentIndex = patternAdapter?.getSelectedPosition() ?: -1
        if (patternAdapter?.isPatternAvailable(presentIndex) != true) return

        val patternId = patternAdapter?.getCurrentItem()?.pattern?.patternId ?: return

        // 先计算出颜色谱
        val paletteColors = productCodes?.map { productCode ->
            val nonPrefixColorCode = AIProductBasePanel.toSixDigitColor(productCode)
            // On an apply click a color cached in colorMap under its six-digit code is reused, and
            // it still gets the intensity set below, just like a newly created entry.
            val entry = if (isApplyClick && colorMap.keys.contains(nonPrefixColorCode))
                colorMap[nonPrefixColorCode]!!
            else
                AIProductBasePanel.createColor(beautyMode, productCode)

            entry.apply {
                setIntensity(AIProductBasePanel.getIntensity(beautyMode))
            }
        }!!

        val job = applyEffectCtrl
            .createEffectBuilder(beautyMode)
            .setPatternId(patternId)
            .setPaletteId("ai_product")
            .setColors(paletteColors)
            .setEffectParams(buildRequest(patternId, "ai_product", paletteColors))
            .apply {
                // The effect pattern is recorded before build and before the apply runs, so it
                // stays recorded even when applyEffect later fails.
                PanelDataCenter.applyEffectPattern(beautyMode, getEffectAt(0))
            }.build()

        try {
            // This blocks until the apply finishes; a failure is logged.
            applyEffectCtrl.applyEffect(job).get()
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt()
        } catch (e: ExecutionException) {
            Log.e("EyeShadowPanel3", "applyEffect failed", e)
        }
    }

    companion object {
        fun buildRequest(patternId: String, paletteId: String, paletteColors: List<YMKPrimitiveData.ColorEntry>): Any? {
            // 构造调色盘颜色列表
            val mapOfColorPalette = ArrayList<PaletteInfo.PaletteColor>()
            // Each color gets its own PaletteColor with index i, so three colors give indices 0, 1
            // and 2, all with the third argument fixed at 0.
            for (i in 0 until paletteColors.size) {
                mapOfColorPalette.add(
                    PaletteInfo.PaletteColor(
                        patternId, paletteId,
                        0, i, listOf(paletteColors[i])
                    ))
            }

            // The beauty mode is fixed to EYE_SHADOW here, whatever palette is passed in.
            return PanelDataCenter.createEffectParams(ApplyEffectCtrl.EffectParams.EffectParamsBuilder()
                .setPaletteColors(mapOfColorPalette)
                .setPaletteId(paletteId)
                .setBeautyMode(BeautyMode.EYE_SHADOW)
                .build())
        }
    }
}
