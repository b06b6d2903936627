package com.t4f.aics.ui.activity;

import android.app.Activity;

public class FAQListActivity extends Activity {
}
