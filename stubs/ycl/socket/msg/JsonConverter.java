// Stand-in for JsonConverter.
package ycl.socket.msg;

public class JsonConverter {
}
