// Stand-in for the community module's BaseViewHolder.
package com.cyberlink.beautycircle.controller.adapter;

public class BaseViewHolder {
}
