// Stand-in for the community module's PfWebShopActivity.
package com.cyberlink.beautycircle.controller.activity;

public class PfWebShopActivity extends BaseWebShopActivity {
}
