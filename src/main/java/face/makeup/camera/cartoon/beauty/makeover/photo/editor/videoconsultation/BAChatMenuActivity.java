/*
 * Shows the previous call's id and any non-zero end code as one line of status text, and leaves
 * for the launcher when the back button is pressed. onCreate reads both extras, builds the text
 * and sets it on the status view. It also routes the on-screen back button to handleBackPress,
 * which overrides the base activity's back handling.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;

/**
 * Where the beauty advisor lands after a call: the last call's id ("INTENT_KEY_LAST_CALL_ID")
 * and, when the call ended with an error, its end code
 * ("BAChatMenuActivity_INTENT_KEY_END_CONSULT", 0 for a normal end). Back returns home.
 */
public class BAChatMenuActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ba_chat_menu);

        final Intent intent = getIntent();
        final int endCode = intent.getIntExtra("BAChatMenuActivity_INTENT_KEY_END_CONSULT", 0);
        final String callId = intent.getStringExtra("INTENT_KEY_LAST_CALL_ID");
        // Empty when the intent carries neither value. For example, call id "abc" with code 3
        // gives "abc <error text> (3)", and code 3 alone gives "<error text> (3)".
        final StringBuilder status = new StringBuilder();
        if (callId != null) {
            status.append(callId);
        }
        if (endCode != 0) {
            // The space is added only when a call id came first, so the error part never starts
            // with a blank.
            status.append(status.length() > 0 ? " " : "").append(getString(R.string.more_error)).append(" (").append(endCode).append(')');
        }
        ((TextView) findViewById(R.id.baChatMenuStatus)).setText(status);
        findViewById(R.id.baChatMenuBackBtn).setOnClickListener(v -> handleBackPress());
    }

    @Override
    public void handleBackPress() {
        // CLEAR_TOP removes the screens stacked above the launcher if it is already in the task,
        // rather than opening a second launcher on top of the call screens.
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
