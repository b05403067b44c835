// Stand-in for the community module's DeepLinkActivity.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

public class DeepLinkActivity extends BaseActivity {
}
