// Stand-in for the community module's InitConfig.
package com.cyberlink.beautycircle.model;

public class InitConfig {
}
