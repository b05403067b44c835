// Stand-in for LivePlayer.
package com.pf.exoplayer2.ui;

public class LivePlayer {
}
