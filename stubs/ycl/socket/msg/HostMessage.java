// Stand-in for the live socket host message (the makeup the host has used); plain JSON data.
package ycl.socket.msg;

import java.util.List;

public class HostMessage {

    /** The host's makeup history. */
    public static class Info {
        public String currentType;
        public List<Makeup> makeups;
    }

    /** One makeup the host used. */
    public static class Makeup {
        public String type;
        public String skuGuid;
        public String patternGuid;
        public String skuItemGuid;
    }
}
