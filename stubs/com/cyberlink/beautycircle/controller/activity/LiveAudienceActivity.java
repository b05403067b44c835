// Stand-in for the community module's LiveAudienceActivity.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

public class LiveAudienceActivity extends BaseActivity {
}
