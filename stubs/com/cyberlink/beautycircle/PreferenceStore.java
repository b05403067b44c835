// Stand-in for the community module's PreferenceStore.
package com.cyberlink.beautycircle;

public class PreferenceStore {
}
