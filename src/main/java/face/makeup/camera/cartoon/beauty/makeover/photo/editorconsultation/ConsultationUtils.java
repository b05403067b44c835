package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.support.annotation.Nullable;

import com.cyberlink.beautycircle.utility.js.JsCommands;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;

import java.util.Collections;
import java.util.List;

/**
 * Helpers shared by the consultation web pages.
 */
public final class ConsultationUtils {
    private static final Gson GSON = new Gson();

    private ConsultationUtils() {
    }

    /**
     * Handler of the virtual try-on page's commands: "virtualTryOnResult" binds the SKU items the
     * customer tried to the try-on type. Other commands are left to the page's own bridge.
     */
    public static JsCommands.Handler getTryOnHandler(@Nullable final String virtualType) {
        return (command, params) -> {
            if (!"virtualTryOnResult".equalsIgnoreCase(command)) {
                return false;
            }
            try {
                final TryOnResult result = GSON.fromJson(params, TryOnResult.class);
                bindSkuItems(virtualType, result == null || result.skuItemGUIDs == null
                        ? Collections.<String>emptyList() : result.skuItemGUIDs);
                return true;
            } catch (JsonSyntaxException e) {
                Log.e("ConsultationUtils", "bad try-on result " + params, e);
                return false;
            }
        };
    }

    /**
     * The items chosen on the try-on page become the palette white list, so the camera panels
     * show only those items. An empty choice clears the list, which hides nothing.
     */
    private static void bindSkuItems(@Nullable String virtualType, List<String> skuItemGuids) {
        ConsultationModeUnit.log("ConsultationUtils", "bind try-on items of " + virtualType + ": " + skuItemGuids);
        SkuUnit2.clearPaletteWhiteList();
        for (String guid : skuItemGuids) {
            SkuUnit2.addToPaletteWhiteList(guid);
        }
    }

    private static final class TryOnResult {
        @SerializedName("skuItemGUIDs")
        List<String> skuItemGUIDs;
    }
}
