// Stand-in for the community module's developer info screens: a title and a scrolling list of text lines.
package com.cyberlink.beautycircle.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cyberlink.beautycircle.BaseActivity;

import java.util.ArrayList;

public class InfoListActivity extends BaseActivity {
    private static final String EXTRA_TITLE = "Title";
    private static final String EXTRA_LINES = "Lines";

    public static void start(Context context, String title, ArrayList<String> lines) {
        Intent intent = new Intent(context, InfoListActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putStringArrayListExtra(EXTRA_LINES, lines);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = buildPlainScreen(getIntent().getStringExtra(EXTRA_TITLE));
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ArrayList<String> lines = getIntent().getStringArrayListExtra(EXTRA_LINES);
        if (lines == null || lines.isEmpty()) {
            addLine(list, "(empty)");
        } else {
            for (String line : lines) {
                addLine(list, line);
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }
}
