// Stand-in for the community module's upload metadata: optional details sent along with an uploaded file.
package com.cyberlink.beautycircle.model;

public class FileMetadata {
}
