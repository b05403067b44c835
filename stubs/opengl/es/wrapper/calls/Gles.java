// Stand-in for Gles.
package opengl.es.wrapper.calls;

public class Gles {
}
