// Stand-in for the community module's PointActionSetting.
package com.cyberlink.beautycircle.utility;

public class PointActionSetting {
}
