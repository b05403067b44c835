// Stand-in for DeviceCapability.
package com.cyberlink.clrtc.util;

public class DeviceCapability {
}
