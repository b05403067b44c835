// Stand-in for the community module's point actions: the user actions that earn points.
package com.cyberlink.beautycircle.utility;

public enum PointActionSetting {
    SharePhoto, SharePost, DailyCheckIn, Comment, Like
}
