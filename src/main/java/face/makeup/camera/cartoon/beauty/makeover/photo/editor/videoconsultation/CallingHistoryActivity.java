/*
 * Hosts one CallingHistoryFragment whose arguments are the launching intent's extras, and owns a
 * shopping cart widget bound to the layout's cart button and indicator. onCreate builds the widget
 * first and adds the fragment only on a fresh start. onNewIntent puts in a new fragment for the
 * new extras.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.history.CallingHistoryFragment;

/**
 * Hosts the calling history of one advisor or customer. The intent's extras ("BAInfo" or
 * "CustomerInfo", "GuestCallHistory", "GuestSavedLook" ...) become the fragment's arguments.
 * The page's cart button adds products to the shopping cart that this screen owns.
 */
public class CallingHistoryActivity extends BaseFragmentActivity {

    private ShoppingCartWidget shoppingCartWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling_history);

        shoppingCartWidget = new ShoppingCartWidget.Builder(this, findViewById(R.id.callingHistoryCart))
                .setIndicatorView((TextView) findViewById(R.id.callingHistoryCartIndicator))
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();

        // On recreation the fragment manager restores the earlier fragment with its arguments, and
        // replacing it here would throw away its restored state.
        if (savedInstanceState == null) {
            showHistory(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then return this intent instead of the one the activity was first
        // started with.
        setIntent(intent);
        showHistory(intent);
    }

    private void showHistory(Intent intent) {
        final CallingHistoryFragment fragment = new CallingHistoryFragment();
        // getExtras returns null for an intent without extras, in which case the fragment gets
        // null arguments.
        fragment.setArguments(intent.getExtras());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.callingHistoryContainer, fragment)
                .commitAllowingStateLoss();
        Log.d("CallingHistoryActivity", "history shown");
    }

    /**
     * Null until onCreate has built it.
     */
    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCartWidget;
    }
}
