/*
 * Keeps every link inside the same WebView: each URL is loaded into the view, and returning true
 * tells the WebView the load was handled.
 */
package pl.elroza.free;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class LinkLoadingWebViewClient extends WebViewClient {
	LinkLoadingWebViewClient(ElroZa elroza) {
		this.activity =elroza;
	}

	final ElroZa activity;

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view,String url)
	{
		view.loadUrl(url);

		return true;
	}
}
