// Stand-in for the community module's PostActivity.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

public class PostActivity extends BaseActivity {
}
