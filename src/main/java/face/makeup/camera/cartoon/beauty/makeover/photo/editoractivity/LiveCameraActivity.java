/*
 * Camera activity that, on restore, rebuilds its launch intent from saved preferences when the
 * current intent names neither a SKU nor a look.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class LiveCameraActivity extends CameraActivity {

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // The base restore runs first, while the original intent is still in place.
        super.onRestoreInstanceState(savedInstanceState);

        // Restore the last look and SKU selection when the intent carries none
        if (getIntent() != null &&
            TextUtils.isEmpty(getIntent().getStringExtra("extra_sku_guid")) &&
            TextUtils.isEmpty(getIntent().getStringExtra("extra_look_guid"))
           ) {
            // A fresh Intent is built instead of editing the current one, so any other extras from
            // the launch are dropped.
            Intent intent = new Intent();
            intent.putExtra("LiveCameraMode", true);
            // Each lookup defaults to null, so a key that was never saved produces a null extra
            // rather than an error.
            intent.putExtra("extra_sku_guid", com.cyberlink.beautycircle.PreferenceStore.getPreferences().getString("PREF_SKU_GUID", null));
            intent.putExtra("extra_sku_pattern_guid", com.cyberlink.beautycircle.PreferenceStore.getPreferences().getString("PREF_SKU_PATTERN_GUID", null));
            intent.putExtra("extra_sku_type", com.cyberlink.beautycircle.PreferenceStore.getPreferences().getString("PREF_SKU_TYPE", null));
            intent.putExtra("extra_sku_item_guid", com.cyberlink.beautycircle.PreferenceStore.getPreferences().getString("PREF_SKU_ITEM_GUID", null));
            intent.putExtra("extra_history_sku_list", com.cyberlink.beautycircle.PreferenceStore.getPreferences().getString("PREF_HISTORY_SKU_INFO", null));
            intent.putExtra("extra_look_guid", com.cyberlink.beautycircle.PreferenceStore.getPreferences().getString("PREF_LOOK_GUID", null));
            intent.putExtra("extra_download_url", com.cyberlink.beautycircle.PreferenceStore.getPreferences().getString("PREF_LOOK_DOWNLOAD_URL", null));
            // setIntent changes only what later getIntent calls return; it does not restart the
            // activity.
            setIntent(intent);
        }
    }
}
