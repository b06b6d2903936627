/*
 * The same WebView screen as the detail one; only its link differs.
 */
package com.t4f.aics.ui.activity;

public class FAQListActivity extends FAQDetailActivity {
}
