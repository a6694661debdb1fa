/*
 * Polls the platform for the stream's viewer count at an interval read from preferences, and sends
 * each changed count to the data receiver on the main thread. A value of -1 means no count yet,
 * and close sets both fields back to it.
 */
package com.briroro.recorder;

import retrofit2.Call;

public class TwitchViewerCounter extends ViewerPollTask {

  protected int viewerCount = -1;
  protected int lastViewerCount = -1;

  private TwitchAccount liveInfo;
  private Call viewerRequest;

  public TwitchViewerCounter(TwitchAccount liveInfo) {
    this.liveInfo = liveInfo;
    long interval = TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext()).getCheckInterval();
    Logger.log("blpr","Twitch viewer poll interval:"+interval+"s.");
    // The preference is in seconds, so for example 30 becomes 30000 for the base poller's
    // interval.
    this.interval = interval * 1000;
  }

  @Override
  protected void fetchData() {
    if (viewerRequest != null) {
      // The previous poll is cancelled, so at most one viewer request is outstanding.
      viewerRequest.cancel();
    }

    viewerRequest = TwitchApi2.obtainViewerCounts(liveInfo.getId(),viewerListener);
  }

  @Override
  protected void processData() {
    Logger.log("blpr", "notifyResult");
  }

  @Override
  public void close() {
    viewerCount = -1;
    lastViewerCount = -1;
  }

  private void postViewerCount(int viewerCount) {
    ThreadUtils.runOnMainThread(() -> updateViewerCount(viewerCount));
  }
  private void updateViewerCount(int viewerCount) {
    if (data != null) {
      data.onProgressChanged(viewerCount,3);
    }
  }

  private TwitchApi2.ViewerCountCallback viewerListener = new TwitchApi2.ViewerCountCallback() {
    @Override
    public void onViewerCount(int count) {
      viewerCount = count;
      // Only changed values are posted, so repeated equal counts cause no UI update.
      if (lastViewerCount != viewerCount) {
        lastViewerCount = viewerCount;
        postViewerCount(lastViewerCount);
      }

      Logger.log("blpr", "twitch view count = " + viewerCount);
    }

    @Override
    public void onError(int error, Exception e) {
      Logger.log("blpr","obtain viewer counts error.");
    }
  };

  public int getLastViewerCount() {
    return lastViewerCount;
  }

  @Override
  public String getFormattedCount() {
    // Formats the last changed count, which is -1 before the first result and after close.
    return FormatUtils.formatOneDecimal(lastViewerCount);
  }
}
