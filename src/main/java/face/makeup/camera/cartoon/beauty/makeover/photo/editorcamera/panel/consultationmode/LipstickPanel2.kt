/*
 * Applies the lipstick palette. It chooses recommended or default product codes, resolves a
 * pattern id, turns each code into a color entry and then makes one blocking apply call. Unlike
 * the eye shadow panel it never asks a pattern adapter whether a pattern is available.
 * getPatternId takes the pattern from the first selected product's palette on an apply click, and
 * otherwise from the first AI-recommended lipstick pattern. Patterns are hidden in this panel.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode

import android.text.TextUtils
import com.pf.ymk.model.BeautyMode
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.ApplyEffectCtrl
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import java.util.concurrent.ExecutionException

class LipstickPanel2: AIProductBasePanel() {

    override fun getBeautyMode(): BeautyMode
        = BeautyMode.LIP_STICK

    override fun applyPalette(isApplyClick: Boolean) {
        // 先取出颜色代码
        val productCodes = if (isApplyClick) AIProductBasePanel.getRecommendedPatternIds(beautyMode) else AIProductBasePanel.getDefaultPatternIds(beautyMode)
        if (CollectionUtils.isEmpty(productCodes)) {
            return
        }

        // 取出图案ID
        val pattenId = getPatternId(isApplyClick)

        val effectParams = ApplyEffectCtrl.EffectParams.EffectParamsBuilder()
            .setBeautyMode(beautyMode)
            .setPaletteId("ai_product")
            .setPatternId(pattenId)
            .build()

        // 先计算出颜色谱
        val paletteColors = productCodes?.map { productCode ->
            val nonPrefixColorCode = AIProductBasePanel.toSixDigitColor(productCode)
            // Cached colorMap entries are reused only on an apply click and keep their own
            // intensity. Only newly created entries get the mode's intensity.
            if (isApplyClick && colorMap.keys.contains(nonPrefixColorCode))
                colorMap[nonPrefixColorCode]!!
            else
                AIProductBasePanel.createColor(beautyMode, productCode).apply {
                    setIntensity(AIProductBasePanel.getIntensity(beautyMode))
                }
        }!!

        val job = applyEffectCtrl
            .createEffectBuilder(beautyMode)
            .setPatternId(pattenId)
            .setPaletteId("ai_product")
            .setColors(paletteColors)
            .setEffectParams(PanelDataCenter.createEffectParams(effectParams))
            .apply {
                // The first effect is stored in PanelDataCenter before the apply runs, so a failed
                // apply leaves it stored.
                PanelDataCenter.applyEffectPattern(beautyMode, getEffectAt(0))
            }.build()

        try {
            applyEffectCtrl.applyEffect(job).get()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: ExecutionException) {
            Log.e("LipstickPanel2", "applyEffect failed", e)
        }
    }

    fun getPatternId(isApplyClick: Boolean): String {
        if (isApplyClick) {
            // Only the first selected position counts. If there is no adapter, no selection or no
            // paletteId, the empty result sends control to the fallback below.
            val paletteId = productAdapter?.getSelectedPositions()?.firstOrNull()?.let { productAdapter?.getItem2(it) }?.paletteId ?: ""
            if (!TextUtils.isEmpty(paletteId)) {
                // blockingGet makes the calling thread wait for the pattern lookup.
                return PanelDataCenter.getPatternAsync(paletteId).blockingGet().patternId
            }
        }
        // Falls back to the first recommended lipstick pattern, or to an empty id when that list
        // has no items.
        return AIProductBasePanel.getAiRecommenderMisc().lipstickPatterns.takeIf { !CollectionUtils.isEmpty(it) }?.get(0) ?: ""
    }

    override fun isPatternVisible(): Boolean = false
}
