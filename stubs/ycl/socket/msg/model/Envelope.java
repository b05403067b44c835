// Stand-in for the live socket envelope (one message with its data).
package ycl.socket.msg.model;

public class Envelope<T> {
    public T data;

    /** An envelope holding a socket message. */
    public static class SocketEnvelope extends Envelope<SocketMessage> {
    }
}
