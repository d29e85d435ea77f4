/*
 * Shows the page whose URL arrives in the "url" extra inside a WebView. Links stay in the view
 * because a plain WebViewClient is set, and Back steps through the page history before leaving.
 */
package x.jsw.cam;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 使用WebVeiwActivity来呈现网页
 */
public class MainWebActivity extends Activity {
	private WebView webView;
	private String url;

	private void initView() {
		webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl(url);
		// 启用JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		// 设置webView的客户端
		webView.setWebViewClient(new WebViewClient());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		url = getIntent().getStringExtra("url");
		MyApplication.getInstance().addActivity(this);
		initView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; with no history left, the default handling closes
		// the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
}
