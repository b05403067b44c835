// Stand-in for the community module's page commands.
package com.cyberlink.beautycircle.utility.js;

public final class JsCommands {
    private JsCommands() {
    }

    /** A script that runs a command of the page. */
    public interface Command {
        String getScript();
    }

    /** Handles the commands that a page sends to the app. */
    public interface Handler {
        /** Returns true when the command was handled. */
        boolean handle(String command, String params);
    }
}
