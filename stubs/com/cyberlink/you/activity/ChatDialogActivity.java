// Stand-in for the chat module's conversation screen; shows an empty screen.
package com.cyberlink.you.activity;

import android.app.Activity;

public class ChatDialogActivity extends Activity {
}
