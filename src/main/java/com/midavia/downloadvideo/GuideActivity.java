package com.midavia.downloadvideo;

import android.app.Activity;
import android.os.Bundle;

/** Shows the steps to copy a post's link and paste it into the url field. */
public class GuideActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
    }
}
