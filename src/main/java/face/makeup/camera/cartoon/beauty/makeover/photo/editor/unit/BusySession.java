package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.os.SystemClock;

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

        private final FlingLock flingLock = new FlingLock();

        /** The lock that spaces out fling gestures, so that one swipe is not handled twice. */
        public FlingLock getFlingLock() {
            return flingLock;
        }

        @Override
        public void close() {
            if (hasSession()) {
                session.close();
                session = null;
            }
        }

        /** Taken by a fling; it holds for a short while and then frees itself. */
        public static final class FlingLock {
            private static final long HOLD_MS = 300L;
            private long lockedAt = -1L;

            public boolean isLocked() {
                return lockedAt >= 0L && SystemClock.uptimeMillis() - lockedAt < HOLD_MS;
            }

            public void lock() {
                lockedAt = SystemClock.uptimeMillis();
            }
        }
    }
}
