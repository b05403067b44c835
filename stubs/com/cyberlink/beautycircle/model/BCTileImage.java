// Stand-in for the community module's BCTileImage.
package com.cyberlink.beautycircle.model;

public class BCTileImage {
}
