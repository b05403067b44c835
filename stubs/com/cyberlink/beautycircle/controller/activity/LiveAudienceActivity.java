// Stand-in for the community module's live audience screen: a post screen for a live stream, which is not served.
package com.cyberlink.beautycircle.controller.activity;

public class LiveAudienceActivity extends PostActivity {
}
