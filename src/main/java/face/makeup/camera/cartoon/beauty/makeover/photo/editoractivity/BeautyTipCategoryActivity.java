package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview.FilmAdapter;

/**
 * The beauty-tip films of one category ("CategoryId", titled "Title"), in a grid; tapping a film
 * plays it. The visits and new flags of the categories are kept under {@link #CATEGORY_KEY}.
 */
public class BeautyTipCategoryActivity extends BaseFragmentActivity {
    public static final String CATEGORY_KEY = "BeautyTipCategoryActivity";
    public static final String CATEGORY_TYPE = CATEGORY_KEY;

    private FilmAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty_tip_category);
        ((TextView) findViewById(R.id.beautyTipCategoryTitle)).setText(getIntent().getStringExtra("Title"));
        findViewById(R.id.beautyTipCategoryBackBtn).setOnClickListener(v -> handleBackPress());

        adapter = new FilmAdapter(this, getIntent().getLongExtra("CategoryId", -1L), false, null);
        ((GridView) findViewById(R.id.beautyTipCategoryGrid)).setAdapter(adapter);
        adapter.loadItems();
    }

    @Override
    protected void onDestroy() {
        adapter.destroy();
        super.onDestroy();
    }
}
