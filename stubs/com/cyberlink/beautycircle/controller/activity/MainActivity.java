// Stand-in for the community module's MainActivity.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;

public class MainActivity extends BaseActivity {
}
