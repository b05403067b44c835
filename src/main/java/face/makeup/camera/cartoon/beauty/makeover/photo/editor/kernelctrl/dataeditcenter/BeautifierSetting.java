/*
 * Pairs the engine's makeup setting with the accessory setting. Both fields are final, and every
 * constructor leaves them non-null by replacing null arguments with fresh empty objects. The copy
 * constructor builds new objects of both through their own copy constructors.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter;

import com.cyberlink.youcammakeup.jniproxy.MakeupSetting;

/** What one render of the beautifier uses: the engine's makeup setting and the accessories. */
public class BeautifierSetting {
    public final MakeupSetting makeupSetting;
    public final AccessorySetting accessorySetting;

    public BeautifierSetting() {
        this(new MakeupSetting(), new AccessorySetting());
    }

    public BeautifierSetting(MakeupSetting makeupSetting, AccessorySetting accessorySetting) {
        this.makeupSetting = makeupSetting != null ? makeupSetting : new MakeupSetting();
        this.accessorySetting = accessorySetting != null ? accessorySetting : new AccessorySetting();
    }

    /** An independent copy. */
    public BeautifierSetting(BeautifierSetting other) {
        this(new MakeupSetting(other.makeupSetting), new AccessorySetting(other.accessorySetting));
    }
}
