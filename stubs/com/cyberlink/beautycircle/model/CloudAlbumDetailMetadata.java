// Stand-in for the community module's CloudAlbumDetailMetadata.
package com.cyberlink.beautycircle.model;

public class CloudAlbumDetailMetadata {
}
