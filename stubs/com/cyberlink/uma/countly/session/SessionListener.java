// Stand-in for the UMA analytics session listener.
package com.cyberlink.uma.countly.session;

import com.cyberlink.uma.countly.UmaSession;

public interface SessionListener extends UmaSession.Listener {
}
