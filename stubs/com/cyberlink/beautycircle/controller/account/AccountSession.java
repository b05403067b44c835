// Stand-in for the community module's AccountSession.
package com.cyberlink.beautycircle.controller.account;

public class AccountSession {
}
