// Stand-in for the community module's PolicyDialogHelper.
package com.cyberlink.beautycircle.utility;

public class PolicyDialogHelper {
}
