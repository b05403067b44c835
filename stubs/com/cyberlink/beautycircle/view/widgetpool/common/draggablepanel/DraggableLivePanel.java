// Stand-in for the community module's DraggableLivePanel.
package com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel;

public class DraggableLivePanel {
}
