// Stand-in for the community module's PromoteRegisterView.
package com.cyberlink.beautycircle.view.widgetpool.common;

public class PromoteRegisterView {
}
