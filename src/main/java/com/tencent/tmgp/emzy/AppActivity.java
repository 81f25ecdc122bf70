package com.tencent.tmgp.emzy;

/** The launcher activity; the reminders' notification opens it. */
public class AppActivity extends BaseActivity {
}
