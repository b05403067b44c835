// Stand-in for ChatDialogActivity.
package com.cyberlink.you.activity;

public class ChatDialogActivity {
}
