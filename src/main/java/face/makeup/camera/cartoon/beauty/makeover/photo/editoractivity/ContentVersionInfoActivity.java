/*
 * Shows a read-only list of content format versions. The list has one row from
 * TemplateUtils.makeupVersion and three fixed version strings. Each row is built with
 * TestSettingActivity.PreferenceItem and appended to the list layout. onCreate sets the content
 * view before populating, because populateVersionInfo finds the list by id in that layout.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils;

public class ContentVersionInfoActivity extends BaseActivity {
    public void populateVersionInfo() {
        LinearLayout listContentVersion = (LinearLayout) findViewById(R.id.list_content_version_info);

        // Concatenating with "" turns makeupVersion into a string, whatever its type.
        listContentVersion.addView(new TestSettingActivity.PreferenceItem(this)
                .setTitle(R.string.test_setting_makeup_version)
                .setValue("" + TemplateUtils.makeupVersion)
                .build());

        listContentVersion.addView(new TestSettingActivity.PreferenceItem(this)
                .setTitle(R.string.test_setting_sku_format_version)
                .setValue("4.0")
                .build());

        listContentVersion.addView(new TestSettingActivity.PreferenceItem(this)
                .setTitle(R.string.test_setting_makeup_collection_version)
                .setValue("4.0")
                .build());

        listContentVersion.addView(new TestSettingActivity.PreferenceItem(this)
                .setTitle(R.string.test_setting_sku_set_version)
                .setValue("2.0")
                .build());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_version_info);
        // Must follow setContentView, otherwise findViewById inside populateVersionInfo finds no
        // list.
        populateVersionInfo();
        setTopBarTab(R.string.test_setting_content_version_info);
    }
}
