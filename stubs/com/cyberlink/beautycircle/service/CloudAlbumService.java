// Stand-in for the community module's CloudAlbumService.
package com.cyberlink.beautycircle.service;

public class CloudAlbumService {
}
