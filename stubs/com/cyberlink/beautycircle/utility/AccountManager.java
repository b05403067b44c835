// Stand-in for the community module's AccountManager.
package com.cyberlink.beautycircle.utility;

public class AccountManager {
}
