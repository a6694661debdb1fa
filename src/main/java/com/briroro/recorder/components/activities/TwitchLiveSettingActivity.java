/*
 * Shows a streaming account's live settings as a list and handles taps on its rows. onCreate gets
 * the current platform account and a StreamServerSettings, sets the layout, then wires the title
 * bar (onHide) and builds the rows (onShow) from LiveSettingItemsFactory into a RecyclerView.
 * Tapping the share row uses a cached share link if one exists; otherwise it starts a user-info
 * request through TwitchApi2, and shareListener finishes the share when the result arrives. The
 * fields fetching, pendingShare and shareLink are shared between the click handler and that
 * asynchronous callback, and shareRequest is kept so logout and onDestroy can cancel it.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ClickGuard;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.FenixRecorderApplication;
import com.briroro.recorder.LivePauseImageManager;
import com.briroro.recorder.LiveResolutions;
import com.briroro.recorder.LiveSettingItem;
import com.briroro.recorder.Logger;
import com.briroro.recorder.LiveSettingAdapter;
import com.briroro.recorder.LiveSettingItemsFactory;
import com.briroro.recorder.LiveStartResult;
import com.briroro.recorder.ImageItem;
import com.briroro.recorder.PlatformManager;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.SettingListDialog;
import com.briroro.recorder.SettingListDialogWrapper;
import com.briroro.recorder.ShareAnalytics;
import com.briroro.recorder.ShareDialog;
import com.briroro.recorder.ShareHelper;
import com.briroro.recorder.StreamServerSettings;
import com.briroro.recorder.TwitchAccount;
import com.briroro.recorder.TwitchApi2;
import com.briroro.recorder.TwitchLoginManager;
import com.briroro.recorder.TwitchPrefs;
import com.briroro.recorder.WideListItem;
import com.briroro.recorder.AppSettings;

import java.util.ArrayList;
import java.util.List;
import retrofit2.Call;

public class TwitchLiveSettingActivity extends QuitBroadcastActivity
		implements LiveSettingItemsFactory.OnSettingItemClickListener {
	/**
	 * Set when the share row is tapped while no link is known; shareListener clears it and opens
	 * the share sheet only if it is still set.
	 */
	private boolean pendingShare;
	/**
	 * Limits user-info requests to one at a time; onShow and the share click set it, and both
	 * callback branches clear it.
	 */
	private boolean fetching;
	private TwitchAccount account;
	private StreamServerSettings settings;
	private LiveSettingItemsFactory itemProvider;
	private List<LiveSettingItem> items;
	private LiveSettingAdapter adapter;

	public static void start(Context context) {
		Intent i = new Intent(context, TwitchLiveSettingActivity.class);
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException if the current platform is not a TwitchAccount.
		this.account = (TwitchAccount) PlatformManager.getCurrentPlatform();
		this.settings = new StreamServerSettings();
		// The layout must be set before onHide and onShow, because both look up views in it.
		setContentView(R.layout.fenix_live_settings_activity_layout);
		onHide();
		onShow();
	}

	/**
	 * Builds the rows and their adapter, then picks the user-info row title from the first
	 * non-empty value: the region, then the account's display name. If both are empty, it starts
	 * one user-info fetch, and its callback fills the row later.
	 */
	private void onShow() {
		itemProvider = new LiveSettingItemsFactory(settings);
		items = itemProvider.createItems(this, this);
		Logger.log("twilsa", "data size:" + items.size());

		adapter = new LiveSettingAdapter(this, items);
		RecyclerView recyclerView = findViewById(R.id.recycleview);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

		String userName = account.getDisplayName();
		if (!TextUtils.isEmpty(settings.getRegion())) {
			setUserNameItem(settings.getRegion(), R.id.live_setting_item_user_info);
		} else if (!TextUtils.isEmpty(userName)) {
			setUserNameItem(userName, R.id.live_setting_item_user_info);
			// Keeps the display name in AppSettings so it persists beyond this screen.
			AppSettings.getInstance(this).setUserName(userName);
		} else if (!fetching) {
			fetching = true;
			requestShareLink();
		}
	}

	private void onHide() {
		TextView title = findViewById(R.id.fenix_title);
		title.setText(R.string.fenix_common_setting);
		findViewById(R.id.fenix_back).setOnClickListener(this::onBackClick);

	}


	private void onBackClick(View backV) {
		finish();
	}

	@Override
	public void onItemClick(int itemId) {
		switch (itemId) {
		case R.id.live_setting_item_video_resolution:
			// The picker lists the server list with the current selection marked, and reports the
			// choice to onResolutionSelected.
			LiveResolutions.showResolutionPicker(this, settings.getServers(), settings.getSelectedServer(), resolutionCallback);
			break;

		case R.id.live_setting_item_share_video:
			// Rapid repeat taps return here before any share state changes.
			if (ClickGuard.isFastClick()) {
				return;
			}

			// A link can come from the shareLink field or from the stored share link, and a
			// fetch is needed only when both are empty. While fetching, the row is highlighted and
			// disabled. pendingShare makes the callback open the share sheet when the result
			// arrives.
			if (TextUtils.isEmpty(shareLink) && TextUtils.isEmpty(settings.getShareLink())) {
				Logger.log("Share Live", "Share Live Link is null.");
				pendingShare = true;
				setShareItemState(true, R.id.live_setting_item_share_video);
				if (!fetching) {
					fetching = true;
					requestShareLink();
				}
			} else {
				Logger.log("Share Live", "Get Share Link from Memory or SP.");
				// buildShareLink fills shareLink from the stored link, and refreshShareItem
				// re-enables the row.
				if (TextUtils.isEmpty(shareLink)) {
					buildShareLink();
					refreshShareItem();
				}
				shareLink();
			}
			break;
		case R.id.live_setting_item_logout:
			showLogoutDialog();
			break;
			case R.id.live_setting_set_pause:
				LivePauseImageManager.showPauseImageDialog("twitch",this);
				break;
		default:
			break;
		}

	}

	/**
	 * Any in-flight user-info request is cancelled before the platform is released.
	 */
	private void logout() {
		TwitchLoginManager.getInstance().clearSession(true);

		cancelShareRequest();
		PlatformManager.releasePlatform(this);
	}

	/**
	 * Holds only the most recent request; it stays null until the first request starts.
	 */
	private Call shareRequest;

	private void cancelShareRequest() {
		if (shareRequest != null) {
			shareRequest.cancel();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log("twilsa", "onDestroy");
		// Cancels the pending request so it does not outlive the activity.
		cancelShareRequest();
	}

	/**
	 * Builds shareLink from the app name and the stored share link. This happens only when
	 * shareLink is empty and the stored link is not; otherwise shareLink can stay empty.
	 */
	private void buildShareLink() {
		String link = shareLink;
		if (TextUtils.isEmpty(link)) {
			String appName = getString(R.string.app_name);
			String url = settings.getShareLink();
			if (!TextUtils.isEmpty(url)) {
				shareLink = getString(R.string.fenix_share_live_stream_detail, appName, url);
			}
		}
	}

	private String shareLink;
	/**
	 * Both paths clear fetching and re-enable the share row. On success, it stores the display
	 * name and the returned URL, and completes a waiting share. On error, it drops the waiting
	 * share.
	 */
	private TwitchApi2.UserInfoCallback shareListener = new TwitchApi2.UserInfoCallback() {
		@Override
		public void onUserInfo(LiveStartResult info) {
			fetching = false;
			if (!TextUtils.isEmpty(info.displayName)) {
				AppSettings.getInstance(TwitchLiveSettingActivity.this.getApplicationContext()).setUserName(info.displayName);
				setUserNameItem(info.displayName, R.id.live_setting_item_user_info);
			}

			// The stored link is what resolvePath returns for one package. The shareLink field is
			// still built from settings.getShareLink().
			TwitchPrefs.getInstance(TwitchLiveSettingActivity.this).setShareLink(info.url);

			// Completes a share that was tapped before the link was known; buildShareLink fills
			// shareLink only if the stored link is non-empty.
			if (pendingShare) {
				pendingShare = false;
				buildShareLink();

				shareLink();
			}

			refreshShareItem();
		}

		@Override
		public void onError(int type, Exception e) {
			Logger.log("twilsa", "obtain user name error code, " + type);
			fetching = false;
			// Dropping the pending share here means a later successful fetch will not open the
			// share sheet unprompted.
			if (pendingShare) {
				pendingShare = false;
			}
			// The error type only chooses the log message; a type outside 1 to 5 logs nothing
			// further.
			if (type == 1) {
				Logger.log("twilsa", "twitch setting timeout");
			} else if (type == 2) {
				Logger.log("twilsa", "twitch setting non network");
			} else if (type == 4) {
				Logger.log("twilsa", "twitch setting server error = " + e);
			} else if (type == 3) {
				Logger.log("twilsa", "twitch setting error normal");
			} else if (type == 5) {
				Logger.log("twilsa", "twitch setting error api limit");
			}
			refreshShareItem();
		}
	};

	private void requestShareLink() {
		// The returned Call is kept so cancelShareRequest can stop it.
		shareRequest = TwitchApi2.obtainUserInfo(account.getAuthHeader(), shareListener);
	}

	/**
	 * Opens the share dialog with the shareLink text. The listener records a share-icon analytics
	 * event, and resolvePath substitutes the stored link for one package.
	 */
	private void shareLink() {
		Logger.log("twilsa", "share content = " + shareLink);

		ShareHelper.share(this, shareLink, new ShareDialog.ShareListener() {
			@Override
			public void onShared(String savePath, String pkg, String payload) {
				ShareAnalytics.logShareIconClick(5, savePath, pkg, "twitch_setting");
			}

			@Override
			public String resolvePath(String path, String pkg) {
				// For this package, the content is the raw link stored in TwitchPrefs instead of
				// the given path; every other package gets the path unchanged.
				if ("com.facebook.orca".equals(pkg)) {
					TwitchPrefs pref = TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext());
					return pref.getShareLink();
				}
				return path;
			}

			@Override
			public void onCancelled() {

			}
		});
	}

	/**
	 * Shows a confirmation dialog built from the emoji layout with its title hidden; only the
	 * positive button calls logout.
	 */
	private void showLogoutDialog() {
		CustomDialog dialog = new CustomDialog(this);
		dialog.setTitle(null);
		dialog.setCanceledOnTouchOutside(true);
		View contentView = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);

		ImageView imageView = contentView.findViewById(R.id.emoji_icon);
		imageView.setImageResource(R.drawable.fenix_delete_dialog_icon);

		View alertTitle = contentView.findViewById(R.id.emoji_title);
		alertTitle.setVisibility(View.GONE);

		TextView alertContent = contentView.findViewById(R.id.emoji_message);
		alertContent.setText(R.string.fenix_log_out_prompt);

		dialog.setCustomView(contentView);

		dialog.setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				logout();
			}
		});
		dialog.setNegativeButton(R.string.fenix_common_cancel, null);
		dialog.show();
	}

	/**
	 * Method reference to onResolutionSelected, passed to the resolution picker.
	 */
	private SettingListDialog.OnItemClickListener<SettingListDialogWrapper.ListItem> resolutionCallback = this::onResolutionSelected;

	/**
	 * The chosen entry's title becomes the resolution row's title, and the same list index selects
	 * the server in settings.
	 */
	private void onResolutionSelected(View view, int index, SettingListDialogWrapper.ListItem item) {
		setUserNameItem(item.title, R.id.live_setting_item_video_resolution);
		settings.selectServer(index);
	}

	@Override
	public String getPageName() {
		return getClass().getName();
	}

	@Override
	public String getAffinity() {
		return "twitch";
	}

	private void refreshShareItem() {
		setShareItemState(false, R.id.live_setting_item_share_video);
	}

	/**
	 * Passing true highlights and disables the row while a fetch runs; false clears the highlight
	 * and enables it again. The adapter then redraws the row at its list position.
	 */
	private void setShareItemState(boolean state, int itemId) {
		WideListItem item = (WideListItem) itemProvider.getItem(itemId);
		item.setHighlighted(state);
		item.setEnabled(!state);
		int position = items.indexOf(item);
		adapter.notifyItemChanged(position);
	}

	/**
	 * Sets the title of any row by id; it is used for both the user-info row and the resolution
	 * row.
	 */
	private void setUserNameItem(String value, int itemId) {
		LiveSettingItem item = itemProvider.getItem(itemId);
		item.setTitle(value);
		int position = items.indexOf(item);
		adapter.notifyItemChanged(position);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only request code 254 with RESULT_OK and non-null data. Only the first entry of
		// SELECTED_MEDIAS is passed to the cropper.
		if (requestCode == 254 && resultCode == RESULT_OK&&data!=null) {
			ArrayList<ImageItem> images = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
			if(images!=null&&images.size()>0){
				ImageItem item = images.get(0);
				String path = item.getPath();
				Logger.log("twilsa", "selected pause path:" + path);
				LivePauseImageManager.showPauseImageCropper(this, path);
			}

		}
	}
}
