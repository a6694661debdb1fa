/*
 * Gson model of up to four thumbnail sizes (default, medium, high and standard), each an image
 * with a URL, width and height. Its toString prints one labelled entry per size. It extends
 * BaseResult, so it can be used where that type is expected.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class ThumbnailSet extends BaseResponse.BaseResult {

    public static class ThumbnailImage {

        @SerializedName("url")
        public String url;

        /**
         * Width and height are kept as the strings received, not as numbers.
         */
        @SerializedName("width")
        public String width;

        @SerializedName("height")
        public String height;

        @Override
        public String toString() {
            return "[Thumbnails]" +
                    "\n" + "width : " + width +
                    "\n" + "height : " + height +
                    "\n" + "url : " + url;
        }
    }

    @SerializedName("default")
    public ThumbnailImage defaultImage;

    @SerializedName("medium")
    public ThumbnailImage mediumImage;

    @SerializedName("high")
    public ThumbnailImage highImage;

    @SerializedName("standard")
    public ThumbnailImage standardImage;

    /**
     * Every label is printed even when its image is null. With only mediumImage set, "default : ",
     * "high : " and "standard : " appear with nothing after them. The nested image text brings its
     * own newlines.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[Thumbnails]");
        builder.append('\n');

        builder.append("default : ");
        // The null check keeps a missing size from throwing.
        if (defaultImage != null) {
            builder.append(defaultImage.toString());
        }
        builder.append('\n');

        builder.append("medium : ");
        if (mediumImage != null) {
            builder.append(mediumImage.toString());
        }
        builder.append('\n');


        builder.append("high : ");
        if (highImage != null) {
            builder.append(highImage.toString());
        }
        builder.append('\n');


        builder.append("standard : ");
        if (standardImage != null) {
            builder.append(standardImage.toString());
        }

        return builder.toString();
    }
}
