// Stand-in for the community module's DraggableView.
package com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel;

public class DraggableView {
}
