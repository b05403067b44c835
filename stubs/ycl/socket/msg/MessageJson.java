// Stand-in for MessageJson.
package ycl.socket.msg;

public class MessageJson {
}
