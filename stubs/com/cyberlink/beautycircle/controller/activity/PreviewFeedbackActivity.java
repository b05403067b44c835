// Stand-in for the community module's PreviewFeedbackActivity.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

public class PreviewFeedbackActivity extends BaseActivity {
}
