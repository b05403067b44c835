// Stand-in for the community module's DiscoverWebShopActivity.
package com.cyberlink.beautycircle.controller.activity;

public class DiscoverWebShopActivity extends BaseWebShopActivity {
}
