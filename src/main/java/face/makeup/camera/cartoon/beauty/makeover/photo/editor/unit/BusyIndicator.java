package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

/**
 * A busy indicator shown by its owner and taken down by {@link #close()}. It closes the session it
 * was opened with once; further calls do nothing.
 */
public class BusyIndicator implements BusySession {
    private BusySession session;

    /** An indicator with no session of its own: closing it does nothing. */
    public BusyIndicator() {
        this(BusySession.NO_OP);
    }

    public BusyIndicator(BusySession session) {
        this.session = session != null ? session : BusySession.NO_OP;
    }

    @Override
    public void close() {
        final BusySession current;
        synchronized (this) {
            current = session;
            session = BusySession.NO_OP;
        }
        current.close();
    }
}
