package com.t4f.aics.ui.activity;

import android.app.Activity;

public class ImageAndVideoPreviewActivity extends Activity {
}
