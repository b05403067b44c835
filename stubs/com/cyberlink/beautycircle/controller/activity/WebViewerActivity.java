// Stand-in for the community module's WebViewerActivity.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

public class WebViewerActivity extends BaseActivity {
}
