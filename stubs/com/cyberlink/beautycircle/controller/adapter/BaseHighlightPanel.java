// Stand-in for the community module's BaseHighlightPanel.
package com.cyberlink.beautycircle.controller.adapter;

public class BaseHighlightPanel {
}
