// Stand-in for the community module's YouCamEvent.
package com.cyberlink.beautycircle.utility.js;

public class YouCamEvent {
}
