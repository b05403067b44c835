/*
 * Times one method call through DebugTrace. start prefixes the method name with a dot and opens a
 * section, and closing the returned Trace closes that section, which logs for example "Editor.save
 * took 12 ms".
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug;

/** Times one method call; a thin front to {@link DebugTrace}. */
public final class MethodTracer {
    private MethodTracer() {
    }

    public static Trace start(String tag, String method) {
        return new Trace(DebugTrace.begin(tag, "." + method));
    }

    public static final class Trace implements AutoCloseable {
        private final DebugTrace.TraceSection section;

        Trace(DebugTrace.TraceSection section) {
            this.section = section;
        }

        @Override
        public void close() {
            section.close();
        }
    }
}
