// Stand-in for the community module's DraggableLiveView.
package com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel;

public class DraggableLiveView {
}
