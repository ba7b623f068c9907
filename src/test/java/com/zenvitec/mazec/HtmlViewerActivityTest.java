/*
 * Checks that the viewer activity takes its title from the "title" extra and loads the "url" extra
 * into its web view. Without extras it keeps its own title and loads no page.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HtmlViewerActivityTest {

	@Test
	public void showsTitleAndLoadsUrl() {
		Intent intent = new Intent().putExtra("title", "Help").putExtra("url", BuildConfig.HELP_URI);
		HtmlViewerActivity a = Robolectric.buildActivity(HtmlViewerActivity.class, intent).setup().get();
		// The web view is looked up by its resource name. Its Robolectric shadow then reports
		// which URL the activity loaded.
		WebView webView = a.findViewById(RHelper.getResource("id.webView"));
		assertEquals("Help", a.getTitle().toString());
		assertEquals(BuildConfig.HELP_URI, Shadows.shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void withoutExtrasKeepsTitleAndLoadsNothing() {
		HtmlViewerActivity a = Robolectric.buildActivity(HtmlViewerActivity.class).setup().get();
		WebView webView = a.findViewById(RHelper.getResource("id.webView"));
		assertEquals("mazec trial", a.getTitle().toString());
		// The shadow reports null when the web view was never asked to load any URL.
		assertNull(Shadows.shadowOf(webView).getLastLoadedUrl());
	}
}
