/*
 * Finds a band of rows where two bitmaps of the same width line up vertically, by reducing each
 * row to one number and searching for long runs of near-equal row sums. createTask packs both
 * bitmaps and the caller's callback into a MatchTask and wraps the callback so results are posted
 * to the main looper; the caller runs the task on a thread of its choosing. run() computes the row
 * sums, skips rows that already agree at the top and bottom, then scores every pairing of a start
 * row in each bitmap. Each run() ends in exactly one of onMatch, onNoMatch or onCancelled, unless
 * it throws on null input first.
 */
package com.briroro.recorder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public class BitmapMatcher {
    public static String TAG = "BitmapRecognizer";

    /**
     * When the task comes from createTask, every method here is called on the main thread.
     */
    public interface MatchCallback {
        void onMatch(MatchResult matchResult);      // result

        void onNoMatch();             // no match

        void onCancelled();           // canceled
    }

    /**
     * posA and posB are row indices in the first and second bitmap at the middle of the matched
     * run; length is the run's row count.
     */
    public static class MatchResult {
        public int posA;

        public int posB;

        public int length;
    }

    /**
     * Only builds the task; nothing runs until the caller invokes run(), on any thread.
     */
    public MatchTask createTask(Bitmap firstBitmap, Bitmap secondBitmap, MatchCallback callback) {
        MatchTask task = new MatchTask();
        task.firstBitmap = firstBitmap;
        task.secondBitmap = secondBitmap;
        task.callback = new MainThreadCallback(callback);
        return task;
    }

    /**
     * The cancelled flag is read only between phases, so setting it during a loop takes effect at
     * the next check.
     */
    public class MatchTask implements Runnable {

        Bitmap firstBitmap;
        Bitmap secondBitmap;
        MatchCallback callback;
        boolean cancelled = false;
        int[] firstRowSums;
        int[] secondRowSums;

        @Override
        public void run() {
            // Throws before any callback fires, so callers see no callback at all for null input.
            if (firstBitmap == null || secondBitmap == null) {
                throw new NullPointerException("Bitmap is null.");
            }
            if (callback == null) {
                throw new NullPointerException("Callback is null.");
            }

            int firstBitmapWidth = firstBitmap.getWidth();
            int secondBitmapWidth = secondBitmap.getWidth();
            // Row sums are compared across the two bitmaps, and the single pixel buffer is sized
            // to the first width, so differing widths end the task at once.
            if (firstBitmapWidth != secondBitmapWidth) {
                callback.onNoMatch();
                return;
            }
            int firstBitmapHeight = firstBitmap.getHeight();
            int secondBitmapHeight = secondBitmap.getHeight();
            firstRowSums = new int[firstBitmapHeight];
            secondRowSums = new int[secondBitmapHeight];
            // One row buffer serves both bitmaps; this holds because the widths were checked equal
            // above.
            int[] pixels = new int[firstBitmapWidth];

            //calculate firstRowSums
            for (int y = 0; y < firstBitmapHeight; ++y) {
                // Reads just row y (width by 1 pixels) into the buffer.
                firstBitmap.getPixels(pixels, 0, firstBitmapWidth, 0, y, firstBitmapWidth, 1);
                int sum = 0;
                // Samples every second column and adds the bytes at bits 8, 16 and 24 of each
                // packed pixel; the lowest byte is left out. A sample adds at most 765, so a
                // 720-wide row (360 samples) sums to at most 275400, well inside int.
                for (int x = 0; x < firstBitmapWidth; x += 2) {
                    sum += ((pixels[x] >> 8) & 0xff) + ((pixels[x] >> 16) & 0xff)
                            + ((pixels[x] >> 24) & 0xff);
                }
                firstRowSums[y] = sum;
            }
            if (cancelled) {
                callback.onCancelled();
                return;
            }

            //calculate secondRowSums
            for (int y = 0; y < secondBitmapHeight; ++y) {
                secondBitmap.getPixels(pixels, 0, firstBitmapWidth, 0, y, firstBitmapWidth, 1);
                int sum = 0;
                for (int x = 0; x < secondBitmapWidth; x += 2) {
                    sum += ((pixels[x] >> 8) & 0xff) + ((pixels[x] >> 16) & 0xff)
                            + ((pixels[x] >> 24) & 0xff);
                }
                secondRowSums[y] = sum;
            }

            if (cancelled) {
                callback.onCancelled();
                return;
            }

            // The threshold equals the width: for width 720, two rows count as different once
            // their sums differ by 720 or more, about 2 per sampled pixel.
            int difference = firstBitmapWidth * 2 / 2;

            //measure the matching top area of the images
            int topAreaHeight = 0;
            // Counts leading rows at the same index in both bitmaps whose sums are within the
            // threshold, stopping at the first row that differs.
            for (int k = 0, len = Math.min(firstBitmapHeight, secondBitmapHeight); k < len; ++k) {
                if (firstRowSums[k] - secondRowSums[k] >= difference
                        || firstRowSums[k] - secondRowSums[k] <= -difference) {
                    break;
                }
                ++topAreaHeight;
            }

            //measure the matching bottom area of the images
            int bottomAreaHeight = 0;
            // Counts downward from the last row of the shorter bitmap, comparing rows at the same
            // index k in both, and stops at the first row that differs.
            for (int k = Math.min(firstBitmapHeight, secondBitmapHeight) - 1; k >= 0; --k) {
                if (firstRowSums[k] - secondRowSums[k] >= difference
                        || firstRowSums[k] - secondRowSums[k] <= -difference) {
                    break;
                }
                ++bottomAreaHeight;
            }

            if (cancelled) {
                callback.onCancelled();
                return;
            }

            // The search ranges leave out the shared top and bottom bands. If those bands overlap,
            // as when every row matches so both equal the height, the ends drop to or below the
            // start, the loops below never run and the result is no match.
            int firstBitmapLoopEnd = firstBitmapHeight - bottomAreaHeight;
            int firstBitmapLoopLength = firstBitmapLoopEnd - topAreaHeight;

            int secondBitmapLoopEnd = secondBitmapHeight - bottomAreaHeight;
            int secondBitmapLoopLength = secondBitmapLoopEnd - topAreaHeight;

            int maxMatchLength = 0;
            int maxPosA = -1, maxPosB = -1;
            int maxPosValues = 0;

            // Every start pair (i, j) is tried, and each one that passes the quick check is then
            // extended diagonally.
            for (int i = topAreaHeight; i < firstBitmapLoopEnd; ++i) {
                for (int j = topAreaHeight; j < secondBitmapLoopEnd; ++j) {

                    //quick check
                    if (firstRowSums[i] - secondRowSums[j] >= difference
                            || firstRowSums[i] - secondRowSums[j] <= -difference) {
                        continue;
                    }

                    // One mismatching row is tolerated at first; one more is granted when the run
                    // reaches 32 and again at 75 rows.
                    int acceptMismatch = 1;
                    int posValues = 0;

                    // Walks rows i+k and j+k until either bitmap ends or a mismatch arrives with
                    // no allowance left; a tolerated mismatch still adds to the score and the
                    // length.
                    for (int k = 0; ; ++k) {

                        int ni = i + k;
                        int nj = j + k;
                        if (ni >= firstBitmapHeight || nj >= secondBitmapHeight) {
                            break;
                        }
                        if (firstRowSums[ni] - secondRowSums[nj] > difference
                                || firstRowSums[ni] - secondRowSums[nj] < -difference) {
                            if (acceptMismatch > 0) {
                                --acceptMismatch;

                            } else {
                                break;
                            }
                        }

                        // The weight depends on the start rows i and j, not on ni and nj, so each
                        // row of a run adds the same amount. With topAreaHeight 0 and both loop
                        // lengths 800, i=750 adds 4, i=650 adds 2 and i=450 adds 1, while j=50
                        // adds 4, j=150 adds 2 and j=300 adds 1, giving 1 to 9 per row.
                        int positionValue = 1;
                        if (i > topAreaHeight + 7 * firstBitmapLoopLength / 8) {
                            positionValue += 4;
                        } else if (i > topAreaHeight + 3 * firstBitmapLoopLength / 4) {
                            positionValue += 2;
                        } else if (i > topAreaHeight + firstBitmapLoopLength / 2) {
                            positionValue += 1;
                        }

                        if (j < topAreaHeight + secondBitmapLoopLength / 8) {
                            positionValue += 4;
                        } else if (j < topAreaHeight + secondBitmapLoopLength / 4) {
                            positionValue += 2;
                        } else if (j < topAreaHeight + secondBitmapLoopLength / 2) {
                            positionValue += 1;
                        }
                        posValues += positionValue;

                        // The running total is compared as the run grows, so a long run with a low
                        // weight can beat a short run with a high one.
                        if (posValues > maxPosValues) {
                            maxPosValues = posValues;
                            maxPosA = i;
                            maxPosB = j;
                        }

                        // This is the longest run seen anywhere, independent of which pair ends up
                        // in maxPosA and maxPosB.
                        if (k + 1 > maxMatchLength) {
                            maxMatchLength = k + 1;
                        }

                        if (k + 1 == 32 || k + 1 == 75) {
                            acceptMismatch += 1;
                        }
                    }
                }
            }

            Logger.log(TAG, "topAreaHeight:" + topAreaHeight);
            Logger.log(TAG, "bottomAreaHeight:" + bottomAreaHeight);
            Logger.log(TAG, "maxMatchLength:" + maxMatchLength);
            Logger.log(TAG, "maxPosA:" + maxPosA);
            Logger.log(TAG, "maxPosB:" + maxPosB);

            if (cancelled) {
                callback.onCancelled();
                return;
            }

            // A match also needs maxPosA in the lower two thirds of the first bitmap and maxPosB
            // in the upper two thirds of the second; with both heights 1200, maxPosA >= 400 and
            // maxPosB <= 800.
            if (maxPosA != -1 && maxPosB != -1) {
                if (maxPosA >= firstBitmapHeight / 3 && maxPosB <= secondBitmapHeight * 2 / 3) {
                    MatchResult result = new MatchResult();
                    // Moves each start to the middle of the run: maxPosA 500 with length 60 gives
                    // posA 530.
                    result.posA = maxPosA + maxMatchLength / 2;
                    result.posB = maxPosB + maxMatchLength / 2;
                    result.length = maxMatchLength;
                    callback.onMatch(result);
                } else {
                    callback.onNoMatch();
                }
            } else {
                callback.onNoMatch();
            }
        }
    }

    /**
     * Forwards each result by posting it to a main-looper Handler, so the wrapped callback runs on
     * the main thread after run() has already returned.
     */
    class MainThreadCallback implements MatchCallback {

        Handler handler;
        MatchCallback callback;

        MainThreadCallback(MatchCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onMatch(final MatchResult result) {
            ensureHandler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMatch(result);
                }
            });
        }

        @Override
        public void onNoMatch() {
            ensureHandler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onNoMatch();
                }
            });
        }

        @Override
        public void onCancelled() {
            ensureHandler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCancelled();
                }
            });
        }

        /**
         * Creates the Handler on the first result, using double-checked locking on this wrapper
         * instance.
         */
        private void ensureHandler() {
            if (handler == null) {
                synchronized (MainThreadCallback.this) {
                    if (handler == null) {
                        handler = new Handler(Looper.getMainLooper());
                    }
                }
            }
        }
    }


}
