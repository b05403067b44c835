// Stand-in for the community module's Intents.
package com.cyberlink.beautycircle;

public class Intents {
}
