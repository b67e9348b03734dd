/*
 * Drives ProductActivity under Robolectric. The helpers make the WebViewClient calls a web engine
 * would make, and the main looper is idled after each step so that posted work runs. The tests
 * cover the start URL, the loading view and dialog that stay until a page finishes or progress
 * reaches 95, and the bottom PopupWindow menu that appears one second after a page finishes. They
 * also cover back-key handling and .apk links queued with DownloadManager. The menu is read from
 * the private mMenuWindow field by reflection, so renaming that field breaks these tests.
 */
package com.melmetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmetec.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {
	private static final String HOME = "http://m.shopapp.example/";
	private static final String PAGE = "http://m.shopapp.example/goods/1.html";

	private ActivityController<ProductActivity> controller;
	private ProductActivity activity;
	private WebView webView;

	private void launch(Intent intent) {
		controller = Robolectric.buildActivity(ProductActivity.class, intent).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.menu_webview);
		idle();
	}

	private WebViewClient client() {
		return shadowOf(webView).getWebViewClient();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the web engine: the page enters the WebView's history and finishes loading. */
	private void finishPage(String url) {
		// The history entry goes in before onPageFinished, so the shadow WebView has entries for
		// back and forward to move through when the activity reacts.
		shadowOf(webView).pushEntryToHistory(url);
		client().onPageFinished(webView, url);
		idle();
	}

	/** Finishes the home page, and waits the second after which the bottom menu pops up. */
	private PopupWindow finishHomeAndShowMenu() {
		finishPage(HOME);
		// The menu is shown by work delayed one second after a page finishes, so the looper clock
		// is moved on that far. Until then mMenuWindow is still null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return ReflectionHelpers.getField(activity, "mMenuWindow");
	}

	private void click(PopupWindow menu, int id) {
		menu.getContentView().findViewById(id).performClick();
		idle();
	}

	private boolean loadingDialogShows() {
		// Any dialog still showing counts, so this relies on the loading dialog being the only
		// dialog the activity opens.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startLoadsTheGivenUrlOrElseTheHomePage() {
		launch(new Intent().putExtra("url", PAGE));
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

		launch(new Intent());
		assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void browseShowsLoadingUntilThePageHasFinishedThenTheMenu() {
		launch(new Intent());
		View loadingView = activity.findViewById(R.id.satr_loading_layout);
		assertEquals(View.VISIBLE, loadingView.getVisibility());
		assertEquals(View.GONE, webView.getVisibility());
		assertTrue(loadingDialogShows());

		finishPage(HOME);
		assertEquals(View.GONE, loadingView.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertFalse(loadingDialogShows());
		assertNull(ReflectionHelpers.getField(activity, "mMenuWindow"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		PopupWindow menu = ReflectionHelpers.getField(activity, "mMenuWindow");
		assertTrue(menu.isShowing());

		// A connect error reported for the page must produce the network-connection toast.
		client().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "", HOME);
		idle();
		assertEquals("网络连接错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void progressOf95OrMoreFinishesLoading() {
		launch(new Intent());
		// 94 is the highest progress that keeps the loading state, and 95 is the first that ends
		// it.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 94);
		idle();
		assertEquals(View.GONE, webView.getVisibility());
		assertTrue(loadingDialogShows());

		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 95);
		idle();
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertFalse(loadingDialogShows());
	}

	@Test
	public void menuGoesBackForwardHomeAndExits() {
		launch(new Intent());
		PopupWindow menu = finishHomeAndShowMenu();

		// With only HOME in history, back and forward cannot move, so each click shows a toast
		// instead.
		click(menu, R.id.textView_back);
		assertEquals("已经是首页", ShadowToast.getTextOfLatestToast());
		click(menu, R.id.textView_forward);
		assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());

		// An ordinary link is loaded in the WebView, and finishPage then adds it to history,
		// giving back and forward somewhere to go.
		client().shouldOverrideUrlLoading(webView, PAGE);
		finishPage(PAGE);
		click(menu, R.id.textView_back);
		assertEquals(HOME, webView.getUrl());
		click(menu, R.id.textView_forward);
		assertEquals(PAGE, webView.getUrl());
		click(menu, R.id.textView_home);
		// Home is checked through the last loaded URL because the click issues a fresh load of
		// HOME rather than moving back in history.
		assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());

		// The menu hides on pause and shows again on resume, so it does not stay up over a paused
		// activity.
		controller.pause();
		assertFalse(menu.isShowing());
		controller.resume();
		assertTrue(menu.isShowing());

		click(menu, R.id.textView_exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitWithinASecondOfAPageFinishingShowsNoMenuAgain() {
		launch(new Intent());
		PopupWindow menu = finishHomeAndShowMenu();
		client().shouldOverrideUrlLoading(webView, PAGE);
		finishPage(PAGE);

		click(menu, R.id.textView_exit);
		// Finishing the second page scheduled another menu show one second later. Destroying the
		// activity before that second passes must cancel it, or the menu would pop up over a
		// finished activity.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(menu.isShowing());
	}

	@Test
	public void manageEntryOpensTheManageScreen() {
		launch(new Intent());
		click(finishHomeAndShowMenu(), R.id.textView_manage);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ManagerActivity.class.getName(), started.getComponent().getClassName());
		ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class, started).setup().get();
		// The manage layout's root is a TextView, so comparing its inflated text with the shown
		// content view checks that ManagerActivity uses that layout.
		View content = activity.getLayoutInflater().inflate(R.layout.manage_layout, null);
		TextView shown = (TextView) shadowOf(manager).getContentView();
		assertEquals(((TextView) content).getText(), shown.getText());
	}

	@Test
	public void backKeyExitsOnTheHomePageOnSecondPressElseGoesBack() {
		launch(new Intent());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		finishPage(HOME);
		client().shouldOverrideUrlLoading(webView, PAGE);
		finishPage(PAGE);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(HOME, webView.getUrl());
		assertFalse(activity.isFinishing());

		// On HOME the first press only warns with a toast, and the next press finishes the
		// activity. No time limit between the presses is checked here.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次返回键将退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void apkLinkIsQueuedForDownloadOtherLinksLoadInTheWebView() {
		ProductActivity.sDownLoadIdList.clear();
		launch(new Intent());
		// The file name holds non-ASCII characters and a space, so the queued request URI must
		// match the percent-encoded form below byte for byte.
		client().shouldOverrideUrlLoading(webView, "http://m.shopapp.example/apps/商城 应用.apk");

		ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
		assertEquals(1, downloads.getRequestCount());
		long id = (Long) ProductActivity.sDownLoadIdList.keySet().iterator().next();
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
		assertEquals("http://m.shopapp.example/apps/%C9%CC%B3%C7%20%D3%A6%D3%C3.apk",
				request.getUri().toString());
		assertEquals("application/vnd.android.package-archive", request.getMimeType());
		assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
				request.getNotificationVisibility());
		assertEquals("正在下载，请稍候...", ShadowToast.getTextOfLatestToast());
		// The .apk link goes to the download instead of the WebView, so the last loaded URL stays
		// HOME.
		assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());

		client().shouldOverrideUrlLoading(webView, PAGE);
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		// An ordinary link adds no download request, and it keeps the loading dialog up until its
		// page finishes.
		assertEquals(1, downloads.getRequestCount());
		assertTrue(loadingDialogShows());
		finishPage(PAGE);
		assertFalse(loadingDialogShows());
	}
}
