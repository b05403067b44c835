// Stand-in for the community module's base web shop activity.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

public class BaseWebShopActivity extends BaseActivity {
}
