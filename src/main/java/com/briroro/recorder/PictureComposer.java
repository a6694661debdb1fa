package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Pair;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Stitches the kept rows of several pictures into one long PNG: each picture's rows [top, bottom)
 * are scaled to the first picture's width and stacked in order. The result is scaled down as a
 * whole when it would take more than the memory limit.
 */
public class PictureComposer {

    private int maxMemoryMb = 20;
    private String outputPath;

    public void setMaxMemory(int megabytes) {
        maxMemoryMb = megabytes;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * Returns the output path, or null when a picture can't be read or the file can't be written.
     */
    public String compose(List<String> paths, List<Pair<Integer, Integer>> cuts) {
        if (paths == null || paths.isEmpty() || cuts == null || cuts.size() != paths.size() || outputPath == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(paths.get(0), bounds);
        int width = bounds.outWidth;
        if (width <= 0) {
            return null;
        }
        // Heights of the kept parts once each picture is brought to the common width.
        int[] heights = new int[paths.size()];
        long totalHeight = 0;
        for (int i = 0; i < paths.size(); i++) {
            BitmapFactory.decodeFile(paths.get(i), bounds);
            if (bounds.outWidth <= 0) {
                return null;
            }
            int top = Math.max(0, cuts.get(i).first);
            int bottom = Math.min(bounds.outHeight, cuts.get(i).second);
            heights[i] = Math.max(0, Math.round((bottom - top) * (float) width / bounds.outWidth));
            totalHeight += heights[i];
        }
        if (totalHeight <= 0) {
            return null;
        }
        float scale = 1f;
        long limit = maxMemoryMb * 1024L * 1024L;
        if (width * totalHeight * 4 > limit) {
            scale = (float) Math.sqrt(limit / (width * totalHeight * 4.0));
        }
        int outWidth = Math.max(1, Math.round(width * scale));
        Bitmap result = Bitmap.createBitmap(outWidth, Math.max(1, Math.round(totalHeight * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float y = 0;
        for (int i = 0; i < paths.size(); i++) {
            if (heights[i] == 0) {
                continue;
            }
            Bitmap part = decodePart(paths.get(i), cuts.get(i));
            if (part == null) {
                result.recycle();
                return null;
            }
            float h = heights[i] * scale;
            canvas.drawBitmap(part, null, new Rect(0, Math.round(y), outWidth, Math.round(y + h)), null);
            part.recycle();
            y += h;
        }
        try (OutputStream out = new FileOutputStream(outputPath)) {
            if (!result.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        } finally {
            result.recycle();
        }
        return outputPath;
    }

    private static Bitmap decodePart(String path, Pair<Integer, Integer> cut) {
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
            try {
                int top = Math.max(0, cut.first);
                int bottom = Math.min(decoder.getHeight(), cut.second);
                if (bottom <= top) {
                    return null;
                }
                return decoder.decodeRegion(new Rect(0, top, decoder.getWidth(), bottom), null);
            } finally {
                decoder.recycle();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
