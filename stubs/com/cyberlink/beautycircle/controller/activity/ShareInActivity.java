// Stand-in for the community module's ShareInActivity.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

public class ShareInActivity extends BaseActivity {
}
