package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.util.ArrayList;

/**
 * The week-star page opened from the launcher banner: the banner's try image ("ImageURI", a file
 * path) and a button ("Button" text) that opens the live camera with the first of the week's
 * looks ("Guid", a list of look guids). Back returns to the launcher, which the banner closed.
 */
public class WeekStarActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_week_star);

        final Intent intent = getIntent();
        final String imagePath = intent.getStringExtra("ImageURI");
        if (!TextUtils.isEmpty(imagePath)) {
            ((ImageView) findViewById(R.id.weekStarImage)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
        }
        final TextView tryButton = (TextView) findViewById(R.id.weekStarTryBtn);
        final String buttonText = intent.getStringExtra("Button");
        if (!TextUtils.isEmpty(buttonText)) {
            tryButton.setText(buttonText);
        }
        final ArrayList<String> looks = intent.getStringArrayListExtra("Guid");
        tryButton.setOnClickListener(v -> tryLook(looks == null || looks.isEmpty() ? "" : looks.get(0)));
        findViewById(R.id.weekStarBackBtn).setOnClickListener(v -> handleBackPress());
    }

    private void tryLook(String lookGuid) {
        startActivity(new Intent(getApplicationContext(), CameraActivity.class)
                .putExtra("Guid", lookGuid)
                .putExtra("IS_APPLY_EFFECT", true));
        finish();
    }

    @Override
    public void handleBackPress() {
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        finish();
    }
}
