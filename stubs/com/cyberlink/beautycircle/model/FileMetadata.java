// Stand-in for the community module's FileMetadata.
package com.cyberlink.beautycircle.model;

public class FileMetadata {
}
