package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.os.Bundle;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;

/**
 * The free-sample (sponsor consultation) page of a product: the "URL_CONTENT" extra names the
 * product's try-it page, shown in the web viewer.
 */
public class SponsorConsultActivity extends WebViewerExActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Object content = getIntent().getSerializableExtra("URL_CONTENT");
        if (content instanceof SkuTemplateUtils.SkuTryItUrl) {
            getIntent().putExtra(EXTRA_URL, ((SkuTemplateUtils.SkuTryItUrl) content).toUrl());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getPageName() {
        return "SponsorConsultActivity";
    }
}
