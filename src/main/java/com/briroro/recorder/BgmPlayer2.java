/*
 * Plays one background audio file through an AudioPlayer, keeping its own state machine (idle,
 * ready, playing, paused, complete) on top of it. Path, range, volume and looping can be set at
 * any time; prepare() builds a fresh player, clamps the stored range to the real duration, hooks
 * the completion and error callbacks and then applies any seek requested while idle. The
 * completion callback either restarts playback when looping or notifies the listener, and the
 * error callback releases the player before reporting.
 */
package com.briroro.recorder;

import android.text.TextUtils;
import android.util.Pair;

/**
 * Wraps AudioPlayer with its own state. A range or seek set before prepare() is kept and applied
 * once the player is ready.
 */
public class BgmPlayer2 {

  /**
   * 播放结束listener
   */
  public interface CompletionListener {

    void onCompletion(BgmPlayer2 player);
  }

  /**
   * 播放发生错误listener
   */
  public interface ErrorListener {

    void onError(BgmPlayer2 player, Exception e);
  }

  private static final int STATE_IDLE = 0;
  private static final int STATE_READY = 1;
  private static final int STATE_PLAYING = 2;
  private static final int STATE_PAUSED = 3;
  private static final int STATE_COMPLETE = 4;
  /**
   * Stays STATE_IDLE until prepare() succeeds and goes back to it on stop() or on a player error,
   * so start, pause and seek are ignored or deferred until the next prepare().
   */
  private int state = STATE_IDLE;

  private String path;
  private Pair<Integer, Integer> range;
  private float volume = 1.0f;
  private boolean looping;
  private CompletionListener completionListener;
  private ErrorListener errorListener;

  private AudioPlayer player;

  // 如果没准备好, seekTo会设置这个seek值, 等到好了需要seek到这个值
  private int pendingSeek;

  /**
   * Sets STATE_COMPLETE before calling start(), so in looping mode start() passes its looping
   * check and restarts the player; without looping the state stays complete and only the listener
   * is told.
   */
  private AudioPlayer.PlayCompleteListener playerCompletionCallback = new AudioPlayer.PlayCompleteListener() {
    @Override
    public void onPlayComplete(AudioPlayer player) {
      state = STATE_COMPLETE;
      if (looping) {
        start();
      } else if (completionListener != null) {
        completionListener.onCompletion(BgmPlayer2.this);
      }
    }
  };

  /**
   * stop() runs first, so when the listener is called the player is already released and the state
   * is idle; playing again needs another prepare().
   */
  private AudioPlayer.ErrorListener playerErrorCallback = new AudioPlayer.ErrorListener() {
    @Override
    public void onError(AudioPlayer player, Exception e) {
      stop();
      if (errorListener != null) {
        errorListener.onError(BgmPlayer2.this, e);
      }
    }
  };

  /**
   * 设置要播放的音频路径
   *
   * @param path 路径
   */
  public void setPath(String path) {
    if (TextUtils.isEmpty(path)) {
      throw new IllegalArgumentException("The path is null!");
    }
    this.path = path;
  }

  /**
   * 设置播放范围
   */
  public void setRange(int start, int end) {
    setRange(new Pair<>(start, end));
  }

  /**
   * 设置播放范围
   */
  public void setRange(Pair<Integer, Integer> range) {
    if (range == null) {
      return;
    }
    // Without a prepared player there is no duration to clamp against, so the raw range is stored
    // and clamped later in prepare().
    if (state == STATE_IDLE || player == null) {
      this.range = range;
    } else {
      this.range = clampRange(range.first, range.second, player.getDuration());
      player.setRange(this.range);
    }
  }

  /**
   * Start is forced into [0, duration]; a negative end means the end of the file, otherwise end is
   * raised to at least start and capped at duration. With duration 10000: (-500, 20000) gives (0,
   * 10000), (3000, -1) gives (3000, 10000), and (5000, 2000) gives (5000, 5000).
   */
  private Pair<Integer, Integer> clampRange(int start, int end, int duration) {
    start = Math.min(Math.max(start, 0), duration);
    if (end >= 0) {
      end = Math.min(Math.max(start, end), duration);
    } else {
      end = duration;
    }
    return new Pair<>(start, end);
  }
  /**
   * 设置音量
   */
  public void setVolume(float volume) {
    this.volume = volume;
    if (player != null) {
      player.setVolume(volume);
    }
  }

  /**
   * 设置循环播放模式
   */
  public void setLooping(boolean looping) {
    this.looping = looping;
  }

  /**
   * 准备音频播放器
   *
   * @return 是否准备成功
   */
  public boolean prepare() {
    Logger.d("BGMPlayer", "prepare BGMPlayer");
    // Any earlier player is released before being replaced, so prepare() may be called again after
    // stop() or an error.
    if (player != null) {
      player.release();
    }
    player = new AudioPlayer();
    player.setDataSource(path);
    player.setVolume(volume);
    if (!player.prepare()) {
      state = STATE_IDLE;
      return false;
    }
    int duration = player.getDuration();
    // No range set means the whole file, so after a successful prepare the range is never null.
    if (range == null) {
      range = new Pair<>(0, duration);
    }
    range = clampRange(range.first, range.second, duration);
    player.setRange(range);
    player.setPlayCompleteListener(playerCompletionCallback);
    player.setErrorListener(playerErrorCallback);
    state = STATE_READY;

    // Runs only after the state is READY, because seekTo() would otherwise just store the value
    // again; a pending value of 0 counts as no seek.
    if (pendingSeek != 0) {
      seekTo(pendingSeek);
    }
    return true;
  }

  /**
   * 开始播放音频
   */
  public void start() {
    Logger.d("BGMPlayer",
        "start when state is " + stateName(state));
    if (state == STATE_IDLE) {
      return;
    }
    if (player != null) {
      // A finished, non-looping track stays put; seekTo() moves the state from complete to paused
      // so a later start() plays again.
      if (state == STATE_COMPLETE && !looping) {
        Logger.d("BGMPlayer", "start when state is STATE_COMPLETE in no loop mode");
      } else {
        player.start();
        state = STATE_PLAYING;
      }
    }
  }

  /**
   * 停止播放器
   */
  public void stop() {
    Logger.d("BGMPlayer", "stop when state is " + stateName(state));
    if (player != null) {
      state = STATE_IDLE;
      player.setPlayCompleteListener((AudioPlayer.PlayCompleteListener) null);
      player.release();
      player = null;
    }
  }

  /**
   * 暂停播放
   */
  public void pause() {
    Logger.d("BGMPlayer", "pause when state is " + stateName(state));
    if (state == STATE_IDLE){
      return;
    }
    if (player != null) {
      // Keeping STATE_COMPLETE here means a pause after the end does not unlock start() for a
      // non-looping track.
      if (state != STATE_COMPLETE) {
        state = STATE_PAUSED;
      }
      player.pause();
    }
  }

  /**
   * 音乐播放器是否在播放
   *
   * @return true or false
   */
  public boolean isPlaying() {
    return player != null && state == STATE_PLAYING;
  }

  /**
   * 查询当前播放的音频播放时长, 单位毫秒
   */
  public int getDuration() {
    if (player == null) {
      return 0;
    }
    // Reports the length of the play range, not of the file: a range of (3000, 10000) gives 7000.
    if (range != null) {
      return range.second - range.first;
    }
    return player.getDuration();
  }

  /**
   * 音频播放器移动
   *
   * @param msec 毫秒
   * @return 实际播放位置, 失败返回-1
   */
  public int seekTo(int msec) {
    Logger.d("BGMPlayer", "seek to " + msec + " ms when state is "
        + stateName(state));
    if (state == STATE_IDLE) {
      pendingSeek = msec;
      return -1;
    }
    if (player == null) {
      pendingSeek = msec;
      return -1;
    } else {
      pendingSeek = 0;
    }

    int duration = getDuration();
    if (duration <= 0) {
      Logger.d("BGMPlayer", "seek when duration <= 0");
      return -1;
    }
    // msec is relative to the range start. Past the end without looping, playback pauses and the
    // range length is returned; otherwise the position wraps by modulo, so range (3000, 10000) and
    // msec 9000 with looping seeks to 3000 + 2000 = 5000, and msec 5000 seeks to 8000. The return
    // value is the position in the file.
    if (msec > duration && !looping) {
      player.pause();
      state = STATE_COMPLETE;
      return duration;
    } else if (state == STATE_COMPLETE) {
      state = STATE_PAUSED;
    }
    int playMsec = range.first + msec % duration;
    player.seekTo((long) playMsec);
    return playMsec;
  }

  /**
   * 注册播放完成 listener
   */
  public void setCompletionListener(CompletionListener completionListener) {
    this.completionListener = completionListener;
  }

  /**
   * 注册 错误监听 listener
   */
  public void setErrorListener(ErrorListener errorListener) {
    this.errorListener = errorListener;
  }

  private String stateName(int state) {
    switch (state) {
      case STATE_IDLE:
        return "STATE_IDLE";
      case STATE_READY:
        return "STATE_READY";
      case STATE_PLAYING:
        return "STATE_PLAYING";
      case STATE_PAUSED:
        return "STATE_PAUSED";
      case STATE_COMPLETE:
        return "STATE_COMPLETE";
      default:
        return "STATE_UNKNOWN";
    }
  }
}
