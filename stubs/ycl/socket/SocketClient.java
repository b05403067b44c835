// Stand-in for SocketClient.
package ycl.socket;

public class SocketClient {
}
