// Stand-in for the maker's WeChat sign-in/share entry activity: WeChat is not available here, so the
// activity reports nothing and closes at once (the user stays signed out).
package com.perfectcorp.beautycircle.wxapi;

import android.app.Activity;
import android.os.Bundle;

public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
