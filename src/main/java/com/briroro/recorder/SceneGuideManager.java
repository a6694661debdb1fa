/*
 * Shows a one-time guide per app category while foreground apps are watched. startPolling
 * registers usageListener with UsageMonitor only when usage access exists, some guide is still
 * unshown and a remote switch is on. Each reported app is looked up through SceneGuideDao. A game,
 * live or call result triggers a heads-up notice plus a status notification, and that category is
 * marked shown. Once all three are marked, the listener is removed.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.List;

/**
 *  管理一些需要场景化引导的APP，比如游戏APP，视频通话APP等。
 *  做法就是使用一个轮询，不断检查前台正在展示的app ，如果是需要用户引导的APP ，我们提示。
 */
public class SceneGuideManager {

	/**
	 * Apps opened while FloatingWindowManager reports a window showing get no guide for that
	 * opening.
	 */
	private static UsageWatcher.UsageListener usageListener = new UsageWatcher.UsageListener() {
		@Override
		public void onAppOpened(String packageName) {
			Context context = FenixRecorderApplication.getAppContext();
			if (!FloatingWindowManager.isShowing()) {
				Logger.log("scgimge", "应用 " + packageName + " 已启动");
				showSceneGuide(context, packageName);
			}
		}
	};

	/**
	 * Shared between startPolling and showSceneGuide: 1 classifies by the pkg column, 2 by the
	 * className column. The advanced switch wins when both switches are on.
	 */
	private static int checkLevel = 1;


	public static void startPolling(Context context) {

		if (!RecentShareStore.hasUsageAccess(context)) {
			Logger.log("scgimge", "没有UsageAccess权限，不开启轮询");
		} else if (allGuidesShown(context)) {
			Logger.log("scgimge", "所有需要展示的场景化已经展示完成，不再启动轮询检查");
		} else {
			boolean usage = AppSettings.getInstance(context).isUsageCheckEnabled();
			boolean adv_usage = AppSettings.getInstance(context).isAdvancedCheckEnabled();
			if (!usage && !adv_usage)  {
				Logger.log("scgimge", "云端开关关闭，不启动轮询检查");
			} else {
				UsageMonitor usageMonitor = UsageMonitor.getInstance(context);

				checkLevel = adv_usage ? 2 : 1;
				usageMonitor.setCheckLevel(checkLevel);
				usageMonitor.addListener(usageListener);

				Logger.log("scgimge", "启动轮询检查" + " sCheckLevel=" + checkLevel);
			}
		}
	}

	private static void showSceneGuide(Context context, String packageName) {

		String type;
		if (checkLevel == 1) {
			type = getTypeByPackage(packageName);
		} else if (checkLevel == 2) {
			// At level 2 the string received from the listener is matched against the className
			// column.
			type = getTypeByClassName(packageName);
		} else {
			type = "unknown";
		}

		if (AppSettings.getInstance(context).isSceneGuideShown(type)) {
			Logger.log("scgimge", type + " 类应用已经展示过");
			return;
		}

		// Types other than game, live and call match no branch below and are never marked shown.
		if (TextUtils.equals(type, "game")) {
			Logger.log("scgimge", "符合显示游戏类应用场景化,显示通知");

			String gameNotice = context.getString(R.string.fenix_scene_guide_type_game, context.getString(R.string.app_name));
			SceneGuideNotice playScene = new SceneGuideNotice(context, gameNotice, "game");
			playScene.showWithGravity(Gravity.TOP);

			NotificationCanceller.postNotification(context,
					NotificationFactory.createSceneGuideNotification(context, gameNotice, "game"));

			// Marked after showing, so later openings of the same category return at the check
			// above.
			AppSettings.getInstance(context).setSceneGuideShown(type, true);
		} else if (TextUtils.equals(type, "live")) {
			Logger.log("scgimge", "符合显示视频/直播类应用场景化,显示通知");

			String livingNotice = context.getString(R.string.fenix_scene_guide_type_live, context.getString(R.string.app_name));
			SceneGuideNotice liveScene = new SceneGuideNotice(context, livingNotice, "live");
			liveScene.showWithGravity(Gravity.TOP);

			NotificationCanceller.postNotification(context,
					NotificationFactory.createSceneGuideNotification(context, livingNotice, "live"));

			AppSettings.getInstance(context).setSceneGuideShown(type, true);
		} else if (TextUtils.equals(type, "call")) {
			Logger.log("scgimge", "符合显示了视频通话类应用场景化,显示通知");

			String chatNotice = context.getString(R.string.fenix_scene_guide_type_call, context.getString(R.string.app_name));
			SceneGuideNotice chatScene = new SceneGuideNotice(context, chatNotice, "call");
			chatScene.showWithGravity(Gravity.TOP);

			NotificationCanceller.postNotification(context,
					NotificationFactory.createSceneGuideNotification(context, chatNotice, "call"));

			AppSettings.getInstance(context).setSceneGuideShown(type, true);
		}

		// Checked after every opening, so polling stops right after the last category is shown.
		if (allGuidesShown(context)) {
			Logger.log("scgimge", "所有需要展示的场景化已经展示完成，关闭轮询检查");
			stopPolling(context);
		}
	}


	/**
	 * Only detaches usageListener from the monitor.
	 */
	public static void stopPolling(Context context) {
		UsageMonitor usageMonitor = UsageMonitor.getInstance(context);
		usageMonitor.removeListener(usageListener);
	}

	/**
	 * True only when game, live and call are all marked in AppSettings.
	 */
	private static boolean allGuidesShown(Context context) {
		return AppSettings.getInstance(context).isSceneGuideShown("game")
				&& AppSettings.getInstance(context).isSceneGuideShown("live")
				&& AppSettings.getInstance(context).isSceneGuideShown("call");
	}

	/**
	 * Takes the first matching row's type; no match or a failed query gives "unknown".
	 */
	private static String getTypeByPackage(String packageName) {
		String type = "unknown";
		List<SceneGuideRecord> gameTypes = SceneGuideDao.querySceneGuides("pkg=?",
				new String[]{packageName}, null);
		if (gameTypes != null && gameTypes.size() > 0) {
			type = gameTypes.get(0).getType();
		}

		Logger.log("scgimge", "根据包名:" + packageName + "查询到的类型为:" + type);

		return type;
	}

	private static String getTypeByClassName(String clsName) {
		String type = "unknown";
		List<SceneGuideRecord> gameTypes = SceneGuideDao.querySceneGuides("className=?",
				new String[]{clsName}, null);
		if (gameTypes != null && gameTypes.size() > 0) {
			type = gameTypes.get(0).getType();
		}

		Logger.log("scgimge", "根据className:" + clsName + "查询到的类型为:" + type);

		return type;
	}
}
