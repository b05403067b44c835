// Stand-in for SocketMessage.
package ycl.socket.msg.model;

public class SocketMessage {
}
