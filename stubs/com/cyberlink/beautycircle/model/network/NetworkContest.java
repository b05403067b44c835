// Stand-in for the community module's NetworkContest.
package com.cyberlink.beautycircle.model.network;

public class NetworkContest {
}
