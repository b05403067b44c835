// Stand-in for the live socket message: a type name and its JSON data.
package ycl.socket.msg.model;

public class SocketMessage {
    public String type;
    public String data;
}
