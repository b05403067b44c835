// Stand-in for HostMessage.
package ycl.socket.msg;

public class HostMessage {
}
