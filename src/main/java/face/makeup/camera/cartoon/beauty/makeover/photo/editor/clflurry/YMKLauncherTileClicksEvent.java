/*
 * Logs the tapped launcher tile as a YMK_Launcher_Tile_Clicks event, starting from an empty map
 * rather than from version parameters.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Launcher_Tile_Clicks: the launcher tile tapped.
 */
public class YMKLauncherTileClicksEvent extends FlurryEvent {
    public enum LauncherTileName {
        LiveMakeup,
        ;
    }

    public YMKLauncherTileClicksEvent(final LauncherTileName tileName) {
        super("YMK_Launcher_Tile_Clicks");
        final Map<String, String> params = new HashMap<>();
        // The constant's identifier is sent as it is, for example "LiveMakeup".
        params.put("TileName", tileName.name());
        addCommonParams(params);
    }
}
