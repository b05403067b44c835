/*
 * Writes one debug log line for a draw call. The line holds the texture id and the full contents
 * of the vertex and texture-coordinate float buffers. The nested formatter renders each buffer as
 * a bracketed, comma-separated list.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import com.pf.common.utility.Log;

import java.nio.FloatBuffer;

public final class DrawLogs {

    public static final class DrawLogger {

        public static void logDraw(String tag, int texture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {

            // The whole message, including both formatted buffers, is built before Log.d is
            // called, so the formatting cost is paid on every draw.
            Log.d(tag, "onDraw texture:" + texture + " cubeBuffer:" + BufferFormatter.format(cubeBuffer) + " textureBuffer:"
                    + BufferFormatter.format(textureBuffer));
        }

        public static final class BufferFormatter {
            /**
             * Reads by absolute index up to the limit, so position stays unchanged; three floats
             * give "[1.0,2.0,3.0]", an empty buffer "[]".
             */
            public static String format(final FloatBuffer buffer) {

                StringBuilder sb = new StringBuilder("[");
                if (buffer.limit() > 0) {
                    // The first element is appended outside the loop so that commas go only
                    // between elements.
                    sb.append(buffer.get(0));

                    for (int i = 1; i < buffer.limit(); i++) {
                        sb.append(',');
                        sb.append(buffer.get(i));
                    }
                }

                sb.append(']');
                return sb.toString();
            }
        }
    }
}
