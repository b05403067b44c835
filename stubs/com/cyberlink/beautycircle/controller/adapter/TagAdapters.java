// Stand-in for the community module's TagAdapters.
package com.cyberlink.beautycircle.controller.adapter;

public class TagAdapters {
}
