/*
 * Runs the consultation settings page: a back button, a country row that opens
 * ConsultationCountryActivity, and a feedback row. While the views are set up, the country list is
 * loaded asynchronously and a candidate country is chosen. If the candidate's code differs from
 * the app's stored locale code, it is applied, and SKU data is requested once that finishes. An
 * empty list or a failed load falls back to a United States locale. On each resume the country row
 * text is refreshed, so a country picked on the other page appears on return.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.CountryItem;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.AppLocale;
import com.pf.common.utility.CollectionUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuRequester;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ItemViewHelper;

import java.util.List;
import java.util.Locale;

public class ConsultationSettingActivity extends FeedbackLauncherActivity {

    private TextView countryView;

    @Override
    protected void initViews() {
        // The back button is looked up first and bound only when the layout contains it, so a
        // layout without it does not throw.
        if (findViewById(R.id.btn_setting_back) != null) {
            findViewById(R.id.btn_setting_back).setOnClickListener(exitClickListener);
        }

        // The callback both picks a country and applies it; busy sessions come from the inherited
        // support object.
        FutureHelper.addCallback(AppIdentity.loadCountryList(), new FutureCallback<List<CountryItem>>() {
            @Override
            public void onSuccess(List<CountryItem> countryList) {
                // A null or empty list is routed to onFailure, so it gets the same US fallback as
                // a failed download.
                if (CollectionUtils.isEmpty(countryList)) {
                    onFailure(new YMKNetworkAPI.DownloadFailedException());
                    return;
                }
                CountryItem newActivatedCountry;
                // With a stored locale code, the candidate is rebuilt from the stored language and
                // country, labelled in the app locale; with none stored, the first country in the
                // loaded list becomes the candidate.
                if (!TextUtils.isEmpty(AppIdentity.getLocaleCode())) {
                    newActivatedCountry = new CountryItem(new Locale(AppIdentity.getLanguage(), AppIdentity.getCountry()), AppLocale.getLocale());
                } else {
                    newActivatedCountry = countryList.get(0);
                }

                // Comparison ignores case, so a candidate rebuilt from the stored values leads to
                // setCountry only if its code differs from the stored code.
                if (!AppIdentity.getLocaleCode().equalsIgnoreCase(newActivatedCountry.getCode())) {
                    // SKU data is requested only from the completion runnable, after the new
                    // country has been applied.
                    ConsultationCountryActivity.setCountry(newActivatedCountry, support.createSession(0L, 0), new Runnable() {
                        @Override
                        public void run() {
                            SkuRequester.requestSkuData(ConsultationSettingActivity.this);
                        }
                    });
                }
            }

            // The fallback passes no completion runnable, so no SKU request follows it.
            @Override
            public void onFailure(Throwable ignored) {
                // Set to US if failed to retrieve country data.
                ConsultationCountryActivity.setCountry(new CountryItem(Locale.US, Locale.US), support.createSession(0L, 0), null);
            }
        });

        // The TextView returned by bindGotoItem is kept so onResumeExtra can rewrite the displayed
        // country later.
        countryView = ItemViewHelper.bindGotoItem(findViewById(R.id.btn_change_country), R.string.setting_countries, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ConsultationCountryActivity.class);
                startActivity(intent);
            }
        });
        ItemViewHelper.bindGotoItem(findViewById(R.id.btn_send_feedback), R.string.setting_feedback, editFeedbackClickListener);
        findViewById(R.id.btn_send_feedback).setVisibility(View.VISIBLE);
    }

    /**
     * Runs on every resume, so a country changed in ConsultationCountryActivity is shown when the
     * user comes back.
     */
    @Override
    protected void onResumeExtra() {
        super.onResumeExtra();

        if (countryView != null) {
            countryView.setText(AppIdentity.getCountryDisplayName());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_consultation_setting;
    }

    @Override
    protected String getPageName() {
        return "CONSULTATION_SETTING_PAGE_ACTIVITY";
    }
}
