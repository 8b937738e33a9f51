/*
 * Opens a page in an embedded browser: the intent's extras give the toolbar title and the URL to
 * load, and the toolbar's back arrow closes the screen.
 */
package com.alvano.mayi.view;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvano.mayi.R;

/**
 * 网页：标题为title，加载url
 */
public class IndexWebView extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_web_view);
		// Both the title and the url come from this bundle, so a caller must start the screen with
		// extras.
		Bundle b = getIntent().getExtras();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(b.getString("title"));
		toolbar.setNavigationIcon(R.mipmap.ic_menu_back);
		toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		WebView webView = (WebView) findViewById(R.id.webview);
		// 链接在本页面内打开
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(b.getString("url"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// Finishes on the back arrow, then still hands the item to the superclass.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
