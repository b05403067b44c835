// Stand-in for the community module's PfWebShopActivity: a web shop screen showing the URL given in "RedirectUrl".
package com.cyberlink.beautycircle.controller.activity;

public class PfWebShopActivity extends BaseWebShopActivity {
}
