// Stand-in for the community module's share-to-community screen: shows what would be posted; posting needs a signed-in account, which this module never has.
package com.cyberlink.beautycircle.controller.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.google.gson.Gson;

import java.util.ArrayList;

public class ShareInActivity extends BaseActivity {
    public static final String EXTRA_PARAM = "ShareInParam";

    /** What to post: the texts, images and the look or contest the post belongs to. */
    public static class ShareInParam {
        public String title;
        public String description;
        public String imageUri;
        public ArrayList<String> subImageUriList;
        public String postType;
        public String categoryType;
        public String extLookUrl;
        public ArrayList<String> keywords;
        public Long lookTypeId;
        public Long contestId;
        public Integer eventId;
        public boolean noResizeSubPost;
        public boolean backToLauncher;
        public boolean showCreatedPost;
        public boolean premLook;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String json = getIntent() != null ? getIntent().getStringExtra(EXTRA_PARAM) : null;
        ShareInParam param = json != null ? new Gson().fromJson(json, ShareInParam.class) : null;
        LinearLayout root = buildPlainScreen("Share");
        if (param != null) {
            if (!TextUtils.isEmpty(param.title)) {
                addLine(root, param.title);
            }
            if (!TextUtils.isEmpty(param.description)) {
                addLine(root, param.description);
            }
            if (!TextUtils.isEmpty(param.imageUri)) {
                addLine(root, param.imageUri);
            }
        }
        addLine(root, "Sign in to post. Signing in is not available in this build.");
        setContentView(root);
    }
}
