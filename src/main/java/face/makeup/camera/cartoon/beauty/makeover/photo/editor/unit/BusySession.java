package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import com.pf.common.utility.Log;

/**
 * A busy state that lasts until it is closed.
 */

public interface BusySession extends AutoCloseable {
    /**
     * Narrowed from AutoCloseable so close() throws no checked exception.
     */
    void close();

    /**
     * A session that does nothing when closed.
     */
    BusySession NO_OP = new BusySession() {
        @Override
        public void close() {
        }
    };

    /**
     * Holds at most one session. close() is safe to repeat because it clears the field after
     * closing.
     */
    final class SessionHolder implements BusySession {
        private BusySession session;

        public void setSession(BusySession session) {
            // An open previous session is only logged, not closed, before it is replaced. Close it
            // first to end it.
            if (hasSession()) {
                Log.warn("BusySession#Holder", "[set]", new IllegalStateException("Previous session is not closed."));
            }
            this.session = session;
        }

        public boolean hasSession() {
            return session != null;
        }

        @Override
        public void close() {
            if (hasSession()) {
                session.close();
                session = null;
            }
        }
    }
}
