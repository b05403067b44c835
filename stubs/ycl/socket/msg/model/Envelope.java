// Stand-in for Envelope.
package ycl.socket.msg.model;

public class Envelope {
}
