/*
 * Shows a web page in a WebView, with the title and URL taken from the launching intent's "title"
 * and "url" extras. A missing title keeps the default title, and a missing URL leaves the view
 * unloaded.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class HtmlViewerActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    this.setContentView(RHelper.getResource("layout.html_viewer"));
	    
	    String title = null;
	    String url = null;
	    Bundle extra = getIntent().getExtras();
	    if (extra != null) {
	    	title = extra.getString("title");
	    	url = extra.getString("url");
	    }
	    
	    if (title != null) {
	    	setTitle(title);
	    }
	    if (url != null) {
	    	WebView webView = (WebView)findViewById(RHelper.getResource("id.webView"));
	    	if (webView != null) {
	    		webView.loadUrl(url);
	    	}
	    }
	}
}
