// Stand-in for the community module's ExternalResumeHelper.
package com.cyberlink.beautycircle.utility;

public class ExternalResumeHelper {
}
