package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.LoginStrategy;
import com.briroro.recorder.ActivityHelper;
import com.briroro.recorder.LiveAnalytics;
import com.briroro.recorder.LocalBroadcaster;
import com.briroro.recorder.Logger;
import com.briroro.recorder.OAuthHelper;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.ToastUtils;

public class TwitchLoginActivity extends QuitBroadcastActivity {
	/**
	 * Static, so it survives until onShow clears it; start overwrites it for each launch.
	 */
	private static LoginStrategy.LoginCallback loginCallback;

	private String currentUrl;
	private LinearLayout webContainer;
	private WebView webView;
	private ProgressBar progressBar;
	private String accessToken;
	private View errorPage;
	private View retryButton;
	/**
	 * Stops a token redirect from being handled twice if onPageStarted fires again for it.
	 */
	private boolean tokenReceived = false;
	/**
	 * Lets an access denial be handled only once, and keeps onDestroy from reporting a second
	 * failure after it.
	 */
	private boolean accessDenied = false;
	/**
	 * Joined with "+" into the scope query parameter by joinScopes.
	 */
	private static String[] scopes = { "openid", "channel_editor", "channel_read", "user_read" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.applyTheme(this);
		ActivityHelper.applyStatusBar(this);
		setContentView(R.layout.fenix_live_twitch_login_activity);
		// onHide returns the authorize URL, which is also the first URL the retry button reloads.
		currentUrl = onHide();
		webContainer = findViewById(R.id.fenix_twitch_webview_layout);
		webView = new WebView(this);
		// Weight 1 lets the WebView fill the container's free space.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.weight = 1.0f;
		webView.setLayoutParams(params);
		progressBar = findViewById(R.id.fenix_twitch_pb);

		webContainer.addView(webView);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.loadUrl(currentUrl);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Logger.log("TwitchLoginActivity", "onPageStarted,load url:" + url);
				// An empty URL returns before the per-page tracking fields are reset.
				if (TextUtils.isEmpty(url))
					return;
				// Each page start resets these, so onDestroy judges only the last page that
				// started.
				pageStartTime = System.currentTimeMillis();
				pageUrl = url;
				titleReceived = false;
				progressBar.setVisibility(View.VISIBLE);
				if (url.startsWith("http://localhost")) {
					if (!tokenReceived && url.contains("access_token=")) {
						int start = url.indexOf("access_token=");
						// The key must not be at index 0, and at least one character must follow
						// the "=".
						if (start > 0 && start + "access_token=".length() < url.length()) {
							int end = url.indexOf("&", start + "access_token=".length());
							if (end < 0) {
								accessToken = url.substring(start + "access_token=".length());
							} else {
								accessToken = url.substring(start + "access_token=".length(), end);
							}
							OAuthHelper.saveToken(accessToken);
							tokenReceived = true;
							notifyLoginSuccess();
							Intent intent = new Intent("action_twitch_login");
							LocalBroadcaster.getInstance(TwitchLoginActivity.this).sendBroadcast(intent);
							// Finishing after the broadcast sends onDestroy through its cleanup;
							// because accessToken is set, no failure is reported there.
							finish();

							Logger.log("TwitchLoginActivity", "start = " + (start + "access_token=".length()) + "  end = " + end);
						} else {
							Logger.log("TwitchLoginActivity", "onPageStarted, start < 0");
						}
					} else if (!accessDenied && url.contains("error=access_denied")) {
						accessDenied = true;
						String appName = getString(R.string.app_name);
						ToastUtils.showToast(getString(R.string.fenix_obtail_permission_prompt, appName, appName));
						// userCancel is true, so finishLogin also closes the activity.
						finishLogin(1005, "access_denied", true);
					} else if (!accessDenied) {
						// Other localhost redirects pass everything from error_description onward
						// as code 1004. The activity stays open.
						int start = url.indexOf("error_description=");
						if (start >= 0) {
							String loginError = url.substring(start);
							finishLogin(1004, loginError, false);
							Logger.log("TwitchLoginActivity", "login error = " + loginError);
						}
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Recording the last finished URL lets the retry button reload it.
				currentUrl = url;
				Logger.log("TwitchLoginActivity", "onPageFinished url:" + url);
				if (TextUtils.isEmpty(url))
					return;
				// Tracks whether the user came through the signup page or the sign-in page. A
				// later authorize URL with a query then reports success analytics that match that
				// path.
				if (url.contains("https://passport.twitch.tv/signup")) {
					isSignupPage = true;
					isSessionPage = false;
					LiveAnalytics.reportTwitchRegisterShow();
				} else if (url.contains("https://passport.twitch.tv/sessions/new")) {
					sessionTitleSeen = false;
					isSignupPage = false;
					isSessionPage = true;
				} else if (url.contains("https://id.twitch.tv/oauth2/authorize") && url.length() > "https://id.twitch.tv/oauth2/authorize".length()) {
					if (isSignupPage) {
						LiveAnalytics.reportTwitchRegisterSuccess();
						LiveAnalytics.reportTwitchLoginOrRegisterSuccess();
					} else if (isSessionPage) {
						LiveAnalytics.reportTwitchLoginOrRegisterSuccess();
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.log("TwitchLoginActivity", "load url:" + url);
				// Each URL is loaded in this same WebView, and returning true stops the system
				// from handling it elsewhere.
				view.loadUrl(url);
				if (TextUtils.isEmpty(url))
					return true;
				if (isSessionPage && url.contains("http://localhost")) {
					isSessionPage = false;
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				webView.setVisibility(View.GONE);
				// After a token has arrived, the error page stays hidden.
				errorPage.setVisibility(tokenReceived ? View.GONE : View.VISIBLE);
				// Load errors on the localhost redirect are not reported; any other failing URL
				// reports code 1002 without finishing.
				if (!TextUtils.isEmpty(failingUrl) && !failingUrl.contains("http://localhost")) {
					finishLogin(1002, description, false);
				}
				Logger.log("TwitchLoginActivity", "error code:" + errorCode + ",description:" + description + ",failingUrl:" + failingUrl);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setProgress(newProgress);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleReceived = true;
				pageTitle = title;
				Logger.log("TwitchLoginActivity", "onReceivedTitle, title:" + title);
				if (view != null && !TextUtils.isEmpty(view.getUrl()) && view.getUrl().contains("https://passport.twitch.tv/sessions/new")) {
					// Marks that the sign-in page showed a title; onDestroy uses this to report a
					// verification-code failure.
					sessionTitleSeen = true;
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Logger.log("TwitchLoginActivity", "alert\uff0cmessage:" + message);
				return super.onJsAlert(view, url, message, result);
			}
		});
		errorPage = findViewById(R.id.fenix_twitch_errorpage_container);
		retryButton = findViewById(R.id.fenix_twitch_webview_errorpage_retry);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				errorPage.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				// Loading about:blank first clears the failed page before currentUrl is reloaded.
				webView.loadUrl("about:blank");
				webView.loadUrl(currentUrl);
			}
		});
	}

	private String onHide() {
		return "https://id.twitch.tv/oauth2/authorize?response_type=token+id_token&client_id=YOUR_TWITCH_CLIENT_ID&redirect_uri=http://localhost&scope="
				+ joinScopes();
	}

	/**
	 * Joins the scopes with "+", giving "openid+channel_editor+channel_read+user_read" for the
	 * current array.
	 */
	private String joinScopes() {
		StringBuilder scopeBuilder = new StringBuilder();
		for (int i = 0; i < scopes.length; i++) {
			if (i >= 1) {
				scopeBuilder.append("+");
			}
			scopeBuilder.append(scopes[i]);
		}
		return scopeBuilder.toString();
	}

	@Override
	public String getPageName() {
		return getClass().getName();
	}

	/**
	 * The callback is kept in a static field for the activity to use. FLAG_ACTIVITY_NEW_TASK lets
	 * a non-activity context start it.
	 */
	public static void start(Context context, LoginStrategy.LoginCallback callback) {
		loginCallback = callback;
		Intent intent = new Intent(context, TwitchLoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Clears the static callback; onDestroy calls this so that no callback carries over to a later
	 * launch.
	 */
	public static void onShow() {
		loginCallback = null;
	}

	@Override
	public void onDestroy() {
		Logger.log("TwitchLoginActivity", "onDestroy");
		// The WebView is stopped and removed from its container before destroy, and the field is
		// nulled.
		if (webView != null) {
			webView.stopLoading();
			webView.removeAllViews();
			webContainer.removeView(webView);
			webView.destroy();
			webView = null;
		}
		// Reports a failure only when no token arrived and no denial was handled. The default is
		// 1001; a received title on the last page raises it to 1002, and an auth page sets 1003.
		// For example, a titled sessions/new page gives 1002 and "cancel Login, cost : N", where N
		// is the milliseconds since that page started.
		if (!accessDenied && TextUtils.isEmpty(accessToken)) {
			endTime = System.currentTimeMillis();
			int errorCode = 1001;
			String user = "cancel ";
			if (!TextUtils.isEmpty(pageUrl)) {
				if (titleReceived) {
					errorCode = 1002;
					if (pageUrl.contains("https://passport.twitch.tv/sessions/new")) {
						user += "Login";
						if (sessionTitleSeen) {
							LiveAnalytics.reportTwitchVerCodeFail();
						}
					} else if (pageUrl.contains("https://passport.twitch.tv/signup")) {
						user += "signUp";
					}
				}
				// The auth-page check runs last, so 1003 replaces any code chosen above.
				if (pageUrl.contains("https://api.twitch.tv/kraken/oauth2/authorize?action=authenticate")
						|| (pageUrl.contains("https://id.twitch.tv/oauth2/authorize") && pageTitle != null && pageTitle.contains("Twitch"))) {
					errorCode = 1003;
					user += "auth";
					Logger.log("TwitchLoginActivity", "\u8ba4\u8bc1\u5931\u8d25");
				}
			}

			// userCancel is false because the activity is already being destroyed.
			finishLogin(errorCode, user + ", cost : " + (endTime - pageStartTime), false);
			Logger.log("TwitchLoginActivity", "onDestroy  " + user + ", cost : " + (endTime - pageStartTime));
			ToastUtils.showToast(R.string.fenix_need_login_twitch);
		}
		onShow();
		super.onDestroy();
	}

	private void notifyLoginSuccess() {

		if (loginCallback != null) {
			Logger.log("TwitchLoginActivity", "onPageStarted, sCallback != null");
			loginCallback.onSuccess();
		}
	}

	private String pageTitle;
	private String pageUrl;
	private long pageStartTime;
	private long endTime;
	private boolean titleReceived;
	private boolean isSessionPage;
	private boolean isSignupPage;
	private boolean sessionTitleSeen;

	/**
	 * Sends the failure to the callback if one is registered, and closes the activity only when
	 * userCancel is true.
	 */
	private void finishLogin(int errorCode, String msg, boolean userCancel) {
		if (loginCallback != null) {
			loginCallback.onFailure(errorCode, msg, userCancel);
		}
		if (userCancel) {
			finish();
		}
	}

	@Override
	public String getAffinity() {
		return "twitch";
	}
}
