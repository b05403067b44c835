// Stand-in for the community module's EditFeedbackActivity.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

public class EditFeedbackActivity extends BaseActivity {
}
