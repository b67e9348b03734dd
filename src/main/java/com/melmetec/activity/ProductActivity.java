/*
 * Hosts the shop site in a WebView and overlays a loading view and a loading dialog until a page
 * reports progress. Navigation events from the WebView clients post numbered messages to a
 * Handler, which swaps visibility and, once content shows, schedules a bottom popup menu for back,
 * forward, home, exit and manage. Links ending in .apk are handed to DownloadManager instead, and
 * their ids go into a static map that DownLoadBroadcastReceiver checks when downloads complete.
 * The back key walks WebView history, and on the home URL it needs a second press within two
 * seconds to exit.
 */
package com.melmetec.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melmetec.R;
import com.melmetec.util.Util;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.MobclickAgentJSInterface;
import com.umeng.update.UmengUpdateAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

public class ProductActivity extends Activity {
	private WebView mWebView;
	private View mBgView = null;
	private Handler handler;
	/**
	 * Also compared against the current URL by the menu's home item and by the back-key exit
	 * check, so exact string equality matters.
	 */
	private String mHomeUrl = "http://m.shopapp.example/";

	/**
	 * Key and value are both the boxed download id. It is static so the receiver can reach it, and
	 * it lasts only as long as the process.
	 */
	public static HashMap sDownLoadIdList = new HashMap();
	private DownloadManager mDownloadManager = null;
	/**
	 * Time of the last back press on the home page; zero makes the first press always show the
	 * hint.
	 */
	private long mExitTime = 0;
	private PopupWindow mMenuWindow = null;
	private String mStartUrl = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		MobclickAgent.setCatchUncaughtExceptions(true);

		// Only the "url" extra is used; without extras, or without that key, setupView falls back
		// to the home URL.
		Bundle bun = this.getIntent().getExtras();
		if (bun != null) {
			Set<String> keySet = bun.keySet();
			for (String key : keySet) {
				if (key.equals("url")) {
					mStartUrl = bun.getString(key);
				}
			}
		} else {
			mStartUrl = null;
		}

		setupView();
		UmengUpdateAgent.update(this);
		mDownloadManager = (DownloadManager) this
				.getSystemService(Context.DOWNLOAD_SERVICE);
		// The dialog is closed again by page finish, progress of 95 or more, or a load error.
		showLoading();
	}

	private void initMenuWindow() {
		// Runs a second after the content shows, and is skipped when the activity is finishing so
		// no popup is shown over an activity that is going away.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ProductActivity.this.isFinishing()) {
					return;
				}
				// The popup is built once and reused; because every message 1 calls this method,
				// later runs only show it again.
				if (mMenuWindow == null) {
					LayoutInflater layoutInflater = (LayoutInflater) ProductActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = layoutInflater.inflate(R.layout.menu, null);
					mMenuWindow = new PopupWindow(view,
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					mMenuWindow.setBackgroundDrawable(new BitmapDrawable());
					mMenuWindow.update();
					mMenuWindow
							.showAtLocation(
									(View) ProductActivity.this
											.findViewById(R.id.menu_webview),
									Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					OnClickListener listener = new OnClickListener() {
						public void onClick(View v) {
							if (v.getId() == R.id.textView_back) {
								if (mWebView.canGoBack() == false) {
									Toast.makeText(ProductActivity.this, "已经是首页",
											Toast.LENGTH_SHORT).show();
								} else {
									showLoading();
									mWebView.goBack();
								}
							} else if (v.getId() == R.id.textView_forward) {
								if (mWebView.canGoForward() == false) {
									Toast.makeText(ProductActivity.this, "已经是最后一页",
											Toast.LENGTH_SHORT).show();
								} else {
									showLoading();
									mWebView.goForward();
								}
							} else if (v.getId() == R.id.textView_home) {
								// Tapping home while already on the home URL does nothing, so no
								// needless reload or dialog.
								if (!mHomeUrl.equals(mWebView.getUrl())) {
									showLoading();
									loadurl(mWebView, mHomeUrl);
								}
							} else if (v.getId() == R.id.textView_exit) {
								ProductActivity.this.finish();
							} else if (v.getId() == R.id.textView_manage) {
								Intent i = new Intent(ProductActivity.this, ManagerActivity.class);
								ProductActivity.this.startActivity(i);
							}
						}
					};
					TextView tx = (TextView) view
							.findViewById(R.id.textView_back);
					tx.setOnClickListener(listener);
					tx = (TextView) view.findViewById(R.id.textView_forward);
					tx.setOnClickListener(listener);
					tx = (TextView) view.findViewById(R.id.textView_home);
					tx.setOnClickListener(listener);
					tx = (TextView) view.findViewById(R.id.textView_exit);
					tx.setOnClickListener(listener);
					tx = (TextView) view.findViewById(R.id.textView_manage);
					tx.setOnClickListener(listener);
				} else {
					mMenuWindow
							.showAtLocation(
									(View) ProductActivity.this
											.findViewById(R.id.menu_webview),
									Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
		}, 1000);
	}

	private void setupView() {
		mWebView = (WebView) findViewById(R.id.menu_webview);
		new MobclickAgentJSInterface(this, mWebView);
		mBgView = findViewById(R.id.satr_loading_layout);
		// Message 0 shows the loading view, 1 reveals the page and schedules the menu, 2 reveals
		// the page with an error toast.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (Thread.currentThread().isInterrupted()) {
				} else {
					switch (msg.what) {
					case 0:
						mBgView.setVisibility(View.VISIBLE);
						mWebView.setVisibility(View.GONE);
						break;
					case 1:
						mWebView.setVisibility(View.VISIBLE);
						mBgView.setVisibility(View.GONE);
						initMenuWindow();
						break;
					case 2:
						mWebView.setVisibility(View.VISIBLE);
						mBgView.setVisibility(View.GONE);
						Toast.makeText(ProductActivity.this, "网络连接错误",
								Toast.LENGTH_LONG).show();
						closeLoading();
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
		mWebView.setHorizontalScrollBarEnabled(false);// 水平不显示
		mWebView.setHorizontalScrollbarOverlay(false);
		mWebView.setVerticalScrollBarEnabled(false); // 垂直不显示
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		mWebView.setVerticalScrollbarOverlay(false);
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true in both branches cancels the WebView's own navigation; ordinary
				// links are loaded explicitly so the loading dialog can be shown with them.
				if (url.endsWith(".apk")) {
					Uri uri = Uri.parse(encodeGB(url));
					DownloadManager.Request request = new Request(uri);
					request.setAllowedNetworkTypes(Request.NETWORK_WIFI
							| Request.NETWORK_MOBILE);
					request.setAllowedOverRoaming(false);
					request.setMimeType("application/vnd.android.package-archive");

					// 设置为可见和可管理
					request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					request.setDescription("来自示例市场");
					request.setVisibleInDownloadsUi(true);
					request.allowScanningByMediaScanner();

					long downloadId = mDownloadManager.enqueue(request);
					// Recording the id is what lets the receiver later tell this download apart
					// from others.
					sDownLoadIdList.put(downloadId, downloadId);
					Toast.makeText(ProductActivity.this, "正在下载，请稍候...",
							Toast.LENGTH_LONG).show();
				} else {
					loadurl(view, url);
					showLoading();
				}
				return true;
			}

			public String encodeGB(String string) {
				String[] split = string.split("/");
				for (int i = 1; i < split.length; i++) {
					try {
						split[i] = URLEncoder.encode(split[i], "GB2312");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					split[0] = split[0] + "/" + split[i];
				}
				split[0] = split[0].replaceAll("\\+", "%20");
				return split[0];
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				closeLoading();
				handler.sendEmptyMessage(1);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				handler.sendEmptyMessage(2);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Content is revealed before the load fully ends; this can fire several times per
				// page, each posting message 1.
				if (progress >= 95) {
					handler.sendEmptyMessage(1);
					closeLoading();
				}
				super.onProgressChanged(view, progress);
			}
		});

		// The WebView stays hidden until message 1 or 2 reveals it.
		mBgView.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.GONE);
		if (mStartUrl != null) {
			loadurl(mWebView, mStartUrl);
		} else {
			loadurl(mWebView, mHomeUrl);
		}
	}

	protected void showLoading() {
		Util.showLoadingDialog(this, null, true, false);
	}

	protected void closeLoading() {
		Util.cancelLoadingDialog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void loadurl(final WebView view, final String url) {
		view.loadUrl(url);
	}

	/**
	 * Steps back one history entry; the result of canGoBack is not used.
	 */
	public void goHome(View view) {
		mWebView.goBack();
		mWebView.canGoBack();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows again the popup that onPause dismissed, since a shown PopupWindow does not survive
		// the pause.
		if (mMenuWindow != null) {
			mMenuWindow.showAtLocation(
					(View) ProductActivity.this.findViewById(R.id.menu_webview),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		// mStartUrl is read only in setupView during onCreate.
		mStartUrl = null;
		MobclickAgent.onPause(this);
		if (mMenuWindow != null) {
			mMenuWindow.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key is handled. Example: a press at t=10000 with
		// mExitTime 0 shows the hint and stores 10000; a press at 11500 is 1500 ms later, so the
		// activity finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (mHomeUrl.equals(mWebView.getUrl())) {
				long currentTime = System.currentTimeMillis();
				if ((currentTime - mExitTime) > 2000) {
					Toast.makeText(this, "再按一次返回键将退出程序",
							Toast.LENGTH_SHORT).show();
					mExitTime = currentTime;
				} else {
					finish();
				}
			} else if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				// With no history left off the home page, the default handling applies.
				return super.onKeyDown(keyCode, event);
			}
		}
		return false;
	}
}
