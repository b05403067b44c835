/*
 * Debug screen listing the ad identifiers configured for six placements. onCreate inflates the
 * list and fills it through populateAdInfo, then sets the top bar title. Each placement goes
 * through addAdInfo, which turns whatever ids AdController returns into an HTML summary and
 * appends one PreferenceView row.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad.AdCallbacks;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad.AdController;

import w.PreferenceView;

/**
 * AdvertisementActivity is used to display ad info
 */
public class AdvertisementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement_info);

        populateAdInfo();

        setTopBarTab(R.string.test_setting_advertisement_info);
    }

    /**
     * Rows are appended without clearing the list, so a second call would show every placement
     * twice.
     */
    public void populateAdInfo(){
        // Populate ad info
        LinearLayout listView = (LinearLayout) findViewById(R.id.list_ad_info);

        // Rows appear in call order, and each placement key is paired with the string resource
        // used as its row title.
        addAdInfo(AdController.getAdInfo("ymk_android_leaveapp_ad5"), listView, R.string.ad_back_key);
        addAdInfo(AdController.getAdInfo("ymk_android_result_page_ad6"), listView, R.string.ad_result_page);
        addAdInfo(AdController.getAdInfo("ymk_android_photopicker_ad5"), listView, R.string.ad_library_picker);
        addAdInfo(AdController.getAdInfo("ymk_android_launcher_banner_ad2"), listView, R.string.ad_launcher_top_banner);
        addAdInfo(AdController.getAdInfo("ymk_android_launcher_card_ad1"), listView, R.string.ad_launcher_live_card);
        addAdInfo(AdController.getAdInfo("ymk_android_launcher_tile_ad4"), listView, R.string.ad_launcher_tile);
    }

    private void addAdInfo(AdCallbacks.AdInfo adInfo, LinearLayout listView, int prefName) {
        // Each non-empty id adds a two-line section, and sections stack. For example, an AdInfo
        // with only googleId set yields "Ad type : google<br>Google id : " followed by the id. A
        // null AdInfo, or one whose four checked ids are all empty, leaves the value empty, and
        // the row shows just its title.
        StringBuilder value = new StringBuilder();
        if (adInfo != null &&
                !TextUtils.isEmpty(adInfo.facebookId)) {
            value.append("Ad type : ");
            value.append("<font color=\"#0000ff\"><b>");
            value.append("facebook");
            value.append("</b></font>");
            value.append("<br>");
            value.append("Facebook id : ");
            value.append("<font color=\"#0000ff\"><b>");
            value.append(adInfo.facebookId);
            value.append("</b></font>");
            value.append("<br>");
        }

        if (adInfo != null&&
                !TextUtils.isEmpty(adInfo.googleId)) {
            value.append("Ad type : ");
            value.append("<font color=\"#0000ff\"><b>");
            value.append("google");
            value.append("</b></font>");
            value.append("<br>");
            value.append("Google id : ");
            value.append("<font color=\"#0000ff\"><b>");
            value.append(adInfo.googleId);
            value.append("</b></font>");
            value.append("<br>");
        }

        if (adInfo != null&&
                !TextUtils.isEmpty(adInfo.intowowId)) {
            value.append("Ad type : ");
            value.append("<font color=\"#0000ff\"><b>");
            value.append("intowow");
            value.append("</b></font>");
            value.append("<br>");
            value.append("Intowow id : ");
            value.append("<font color=\"#0000ff\"><b>");
            value.append(adInfo.intowowId);
            value.append("</b></font>");
            value.append("<br>");
        }

        // The banner section is keyed on bannerMediationId but labels its type with bannerType
        // rather than a fixed name.
        if (adInfo != null&&
            !TextUtils.isEmpty(adInfo.bannerMediationId)) {
            value.append("Ad type : ");
            value.append("<font color=\"#0000ff\"><b>");
            value.append(adInfo.bannerType);
            value.append("</b></font>");
            value.append("<br>");
            value.append("Banner mediationId id : ");
            value.append("<font color=\"#0000ff\"><b>");
            value.append(adInfo.bannerMediationId);
            value.append("</b></font>");
            value.append("<br>");
        }

        // Html.fromHtml turns the markup into styled text, so the ids show in bold blue inside the
        // long-value preference layout.
        PreferenceView adPreferenceView = new PreferenceView.Builder(this)
                .setTitle(prefName)
                .setValue(Html.fromHtml(value.toString()))
                .setLayout(R.layout.pf_preference_long_view)
                .build();
        listView.addView(adPreferenceView);
    }
}
