package com.syrevan.epubtest;

// PLACEHOLDER so the build compiles; the screen is written by its issue.
public class WebviewActivity extends BaseActivity {
}
