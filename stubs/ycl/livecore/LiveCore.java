// Stand-in for the live streaming core (player settings).
package ycl.livecore;

public final class LiveCore {
    private static final PlayerConfig PLAYER_CONFIG = new PlayerConfig();

    private LiveCore() {
    }

    /** Player settings. */
    public static final class PlayerConfig {
    }

    public static PlayerConfig getPlayerConfig() {
        return PLAYER_CONFIG;
    }

    public static PlayerConfig getPlayerOptions() {
        return PLAYER_CONFIG;
    }
}
