// Stand-in for the community module's base activity of screens with the arc (add) menu.
package com.cyberlink.beautycircle;

public class BaseArcMenuActivity extends BaseActivity {
}
