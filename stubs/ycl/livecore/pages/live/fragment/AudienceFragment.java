// Stand-in for AudienceFragment.
package ycl.livecore.pages.live.fragment;

public class AudienceFragment {
}
