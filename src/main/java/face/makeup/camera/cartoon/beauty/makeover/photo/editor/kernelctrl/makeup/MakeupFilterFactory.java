/*
 * Supplies the GPU makeup filter used for live camera rendering and a table linking colour
 * parameter types to portrait effect modes. getInstance returns a provider that builds one filter
 * lazily and hands back that same instance on every later call. Building a filter first runs an
 * offscreen GPU quality test and picks a thread count from the Android version. Both values are
 * then passed into the filter's constructor, and one warp feature is switched on.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.makeup;

import android.graphics.Bitmap;
import android.os.Build;

import com.cyberlink.clgpuimage.CLCheckGPUQualityFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.IBeautyFilter2;
import com.cyberlink.clgpuimage.ImageRenderer;
import com.cyberlink.clgpuimage.OffscreenBuffer;
import com.cyberlink.clgpuimage.Rotation;
import com.google.common.collect.ImmutableBiMap;
import com.pf.makeupcam.camera.EyeModel;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DevelopSetting;

import java.util.Map;

import javax.microedition.khronos.egl.EGL10;

public class MakeupFilterFactory
{

    /**
     * The table is typed as Map but built as an ImmutableBiMap, so Guava's build() rejects any
     * repeated key or effect mode when the class loads. Parameter types that are not listed give
     * null from get().
     */
    public static final Map<DevelopSetting.GPUImageFilterParamType, IBeautyFilter2.EffectMode> effectModeMap = ImmutableBiMap.<DevelopSetting.GPUImageFilterParamType, IBeautyFilter2.EffectMode>builder()
            .put(DevelopSetting.GPUImageFilterParamType.CLCandyColor, IBeautyFilter2.EffectMode.PORTRAIT_CANDY)
            .put(DevelopSetting.GPUImageFilterParamType.CLAestheticColor, IBeautyFilter2.EffectMode.PORTRAIT_AESTHETIC)
            .put(DevelopSetting.GPUImageFilterParamType.CLGentleColor, IBeautyFilter2.EffectMode.PORTRAIT_GENTLE)
            .put(DevelopSetting.GPUImageFilterParamType.CLCoolColor, IBeautyFilter2.EffectMode.PORTRAIT_COOL)
            .put(DevelopSetting.GPUImageFilterParamType.CLRetroColor, IBeautyFilter2.EffectMode.PORTRAIT_RETRO)
            .put(DevelopSetting.GPUImageFilterParamType.CLForestColor, IBeautyFilter2.EffectMode.PORTRAIT_FOREST)
            .put(DevelopSetting.GPUImageFilterParamType.CLFreshColor, IBeautyFilter2.EffectMode.PORTRAIT_FRESH)
            .put(DevelopSetting.GPUImageFilterParamType.CLElegantColor, IBeautyFilter2.EffectMode.PORTRAIT_ELEGANT)
            .put(DevelopSetting.GPUImageFilterParamType.CLSoftlightColor, IBeautyFilter2.EffectMode.PORTRAIT_SOFTLIGHT)
            .put(DevelopSetting.GPUImageFilterParamType.CLVintageColor, IBeautyFilter2.EffectMode.PORTRAIT_VINTAGE)
            .put(DevelopSetting.GPUImageFilterParamType.CLBlackWhiteColor, IBeautyFilter2.EffectMode.PORTRAIT_BLACK_WHITE)
            .put(DevelopSetting.GPUImageFilterParamType.CLRedColor, IBeautyFilter2.EffectMode.PORTRAIT_RED)
            .put(DevelopSetting.GPUImageFilterParamType.CLWarmColor, IBeautyFilter2.EffectMode.PORTRAIT_WARM)
            .put(DevelopSetting.GPUImageFilterParamType.CLLightColor, IBeautyFilter2.EffectMode.PORTRAIT_LIGHT)
            .build();


    private static final com.pf.makeupcam.camera.LiveFilterProvider PROVIDER = new com.pf.makeupcam.camera.LiveFilterProvider() {
        private CLMakeupLiveFilter filter;

        /** The live makeup filter, made on first use (on the camera's GL thread) and shared after. */
        @Override
        public synchronized CLMakeupLiveFilter getMakeupLiveFilter() {
            // The method is synchronized, so the null check and the creation happen as one step.
            // Two threads racing on first use still end up with a single filter.
            if (filter == null) {
                filter = createMakeupFilter();
            }
            return filter;
        }
    };

    /** The source of the shared live makeup filter the cameras render with. */
    public static com.pf.makeupcam.camera.LiveFilterProvider getInstance() {
        return PROVIDER;
    }

    /**
     * Each call makes a new filter and runs the offscreen GPU check again; only the provider
     * caches an instance. The numeric arguments go to the library unchanged.
     */
    public static CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter clMakeupLiveFilter = new CLMakeupLiveFilter(checkGpuQuality(), 1, 900, 600, 2, EyeModel.DEFAULT, 200, 200, 300, 300, CLMakeupLiveFilter.FilterCapacityMode.YOUCAM_MAKEUP_MODE, selectFilterThreadCount());
        // OBJECT3D_WARP is enabled before the filter is returned, so every caller receives it
        // already switched on.
        clMakeupLiveFilter.setFeature(CLMakeupLiveFilter.MakeupLiveFeatures.OBJECT3D_WARP, -1, true);
        return clMakeupLiveFilter;
    }


    private static int selectFilterThreadCount() {
        // Below Android 5.0 (API 21, LOLLIPOP) the filter gets 2 threads, and from 5.0 on it gets
        // 4. The value becomes the last constructor argument in createMakeupFilter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 2;
        }
        return 4;
    }

    // Renders a test bitmap offscreen and checks the GPU's byte-to-float mapping on the result.
    private static boolean checkGpuQuality() {
        Bitmap bitmap = CLCheckGPUQualityFilter.createTestBitmap(CLCheckGPUQualityFilter.CheckQualityType.BYTE_TO_FLOAT_MAPPING);
        final CLCheckGPUQualityFilter clgpuImageCheckGPUQualityFilter = new CLCheckGPUQualityFilter(CLCheckGPUQualityFilter.CheckQualityType.BYTE_TO_FLOAT_MAPPING);
        final ImageRenderer clgpuImageFilterRenderer = new ImageRenderer(clgpuImageCheckGPUQualityFilter);
        clgpuImageFilterRenderer.setRotation(Rotation.NORMAL, false, false);
        // The offscreen buffer is sized to the test bitmap's width and height.
        final OffscreenBuffer clOffscreenImage = new OffscreenBuffer( bitmap.getWidth(),
                bitmap.getHeight(), null); // no shared context (EGL10 does not load off-device)
        clOffscreenImage.setRenderer(clgpuImageFilterRenderer);
        clgpuImageFilterRenderer.setImageBitmap(bitmap, false);
        // The result is read back only after the renderer is attached and given the test bitmap,
        // and before any teardown.
        Bitmap bitmap2 = clOffscreenImage.getBitmap();
        // The filter, the uploaded image and the buffer are all released here. After this point
        // only the read-back bitmap is used.
        clgpuImageCheckGPUQualityFilter.destroy();
        clgpuImageFilterRenderer.deleteImage();
        clOffscreenImage.destroy();
        // The verdict becomes the first argument of the CLMakeupLiveFilter constructor in
        // createMakeupFilter.
        return CLCheckGPUQualityFilter.isQualityAcceptable(bitmap2);
    }
}
