/*
 * Holds per-video details and moves them between three forms: a Parcel for passing between Android
 * components, a JSON object with short keys, and a side file read and written through
 * VideoInfoFile. load parses that file through fromJson and save writes toJson's text. copyInfo
 * chains the two to duplicate one file's details with a fresh creation time. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.briroro.recorder;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFileInfo implements Parcelable {
    private String url; // Video file url
    private String desc; // Video description
    private boolean uploaded;
    private long sId;
    private String groupName;
    private String groupPackage;
    private String tag; // Video tag
    private String unusedText;
    private String uids;
    private long createTime; // Video create timestamp
    /**
     * -1 remains only when neither JSON nor a Parcel supplies a value; fromJson yields 0 for a
     * missing key.
     */
    private int recommend = -1;
    private String obfuscatedName; // Obfuscated video file name
    private int frameRate;
    private Size frameSize;
    private Size lowResSize;
    private int videoBitrate;
    private int videoFrameRate;
    private String videoEncoderName;

    public VideoFileInfo() {
    }

    /**
     * Reads in writeToParcel's order; a single field out of order would shift every later read.
     */
    private VideoFileInfo(Parcel in) {
        url = in.readString();
        desc = in.readString();
        sId = in.readLong();
        groupName = in.readString();
        groupPackage = in.readString();
        tag = in.readString();
        // The flag travels as the string "true" or "false"; Boolean.valueOf yields false for
        // anything else, null included.
        uploaded = Boolean.valueOf(in.readString());
        unusedText = in.readString();
        uids = in.readString();
        createTime = in.readLong();
        recommend = in.readInt();
        obfuscatedName = in.readString();
        frameRate = in.readInt();
        // A 1 marker means width and height follow; 0 means the size was null and nothing follows.
        boolean hasFrameSize = in.readInt() == 1;
        if (hasFrameSize) {
            frameSize = new Size(in.readInt(), in.readInt());
        }
        boolean hasLowResSize = in.readInt() == 1;
        if (hasLowResSize) {
            lowResSize = new Size(in.readInt(), in.readInt());
        }
        videoBitrate = in.readInt();
        videoFrameRate = in.readInt();
        videoEncoderName = in.readString();
    }

    /**
     * Returns null rather than throwing when the file cannot be read, is empty, or does not hold a
     * JSON object.
     */
    public static VideoFileInfo load(File videoFile) throws IOException {
        String json;
        try {
            json = VideoInfoFile.readFileAsString(videoFile);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // An empty file means no info was saved, which is what save writes for a null info.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject infoJson = new JSONObject(json);
            return fromJson(infoJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static VideoFileInfo fromJson(JSONObject infoJson) {
        if (infoJson == null) {
            return null;
        }

        VideoFileInfo info = new VideoFileInfo();
        // optString gives an empty string for a missing key, while optInt and optLong give 0 and
        // optBoolean gives false, so a partial file still loads.
        info.setUrl(infoJson.optString("url"));
        info.setDesc(infoJson.optString("desc"));
        info.setUploaded(infoJson.optBoolean("upld"));
        info.setSId(infoJson.optLong("sId"));
        info.setGroupName(infoJson.optString("gn"));
        info.setGroupPackage(infoJson.optString("gpkg"));
        info.setTag(infoJson.optString("tag"));
        info.setUids(infoJson.optString("uids"));
        info.setCreateTime(infoJson.optLong("creat"));
        info.setRecommend(infoJson.optInt("rcmd"));
        info.setObfuscatedName(infoJson.optString("obfn"));
        info.setFrameRate(infoJson.optInt("frfr"));
        // A missing or zero width or height leaves the size null, since the setter ignores
        // non-positive values.
        info.setFrameSize(infoJson.optInt("frw"), infoJson.optInt("frh"));
        info.setLowResSize(infoJson.optInt("lrw"), infoJson.optInt("lrh"));
        info.setVideoBitrate(infoJson.optInt("vebr"));
        info.setVideoFrameRate(infoJson.optInt("vefr"));
        info.setVideoEncoderName(infoJson.optString("venm"));
        return info;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupPackage(String groupPackage) {
        this.groupPackage = groupPackage;
    }

    /**
     * A null info writes an empty string, which load reads back as null.
     */
    public static void save(File videoFile, VideoFileInfo info,
            boolean createIfNotExist) throws IOException {
        VideoInfoFile.writeString(videoFile, info == null ? "" : info.toJson().toString(),
                createIfNotExist);
    }

    /**
     * Either path being null or empty makes this do nothing.
     */
    public static void copyInfo(String from, String to) {
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
            return;
        }

        copyInfo(new File(from), new File(to));
    }

    /**
     * When the source has no readable info, an empty string is written to dst. Failures are logged
     * and not rethrown.
     */
    public static void copyInfo(File from, File dst) {
        try {
            VideoFileInfo info = load(from);
            if (info != null) {
                // The copy gets the current time as its creation time instead of the source's.
                info.setCreateTime(System.currentTimeMillis());
            }

            save(dst, info, true);
        } catch (IOException e) {
            Logger.i("DuVideoFileInfo",
                    "IOException while copy info from " + from + " to " + dst);
        } catch (Exception e) {
            Logger.i("DuVideoFileInfo",
                    "Exception while copy info from " + from + " to " + dst);
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null string value leaves its key out, per org.json's put; fromJson then reads it
            // back as an empty string.
            json.put("url", url);
            json.put("desc", desc);
            json.put("upld", uploaded);
            json.put("sId", sId);
            json.put("gn", groupName);
            json.put("gpkg", groupPackage);
            json.put("tag", tag);
            json.put("uids", uids);
            json.put("creat", createTime);
            json.put("rcmd", recommend);
            json.put("obfn", obfuscatedName);
            json.put("frfr", frameRate);
            // Size keys are written only when a size is set, which matches fromJson's handling of
            // missing keys.
            if (frameSize != null) {
                json.put("frw", frameSize.getWidth());
                json.put("frh", frameSize.getHeight());
            }
            if (lowResSize != null) {
                json.put("lrw", lowResSize.getWidth());
                json.put("lrh", lowResSize.getHeight());
            }
            json.put("vebr", videoBitrate);
            json.put("vefr", videoFrameRate);
            json.put("venm", videoEncoderName);
        } catch (JSONException e) {
            // A JSONException yields null rather than a partial object.
            return null;
        }
        return json;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setSId(long sId) {
        this.sId = sId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setUids(String uids) {
        this.uids = uids;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setRecommend(int recommend) {
        this.recommend = recommend;
    }

    public int getRecommend() {
        return recommend;
    }

    public void setObfuscatedName(String obfuscatedName) {
        this.obfuscatedName = obfuscatedName;
    }

    public String getObfuscatedName() {
        return obfuscatedName;
    }

    /**
     * Both dimensions must be positive; otherwise the current size is left unchanged, not cleared.
     */
    public void setFrameSize(int width, int height) {
        if (width > 0 && height > 0) {
            frameSize = new Size(width, height);
        }
    }

    public Size getFrameSize() {
        return frameSize;
    }

    public void setLowResSize(int width, int height) {
        if (width > 0 && height > 0) {
            lowResSize = new Size(width, height);
        }
    }

    public Size getLowResSize() {
        return lowResSize;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public void setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
    }

    public String getVideoEncoderName() {
        return videoEncoderName;
    }

    public void setVideoEncoderName(String videoEncoderName) {
        this.videoEncoderName = videoEncoderName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(url);
        parcel.writeString(desc);
        parcel.writeLong(sId);
        parcel.writeString(groupName);
        parcel.writeString(groupPackage);
        parcel.writeString(tag);
        // Written as text and parsed back with Boolean.valueOf in the Parcel constructor.
        parcel.writeString(uploaded + "");
        // unusedText travels only through Parcels; toJson and fromJson leave it out.
        parcel.writeString(unusedText);
        parcel.writeString(uids);
        parcel.writeLong(createTime);
        parcel.writeInt(recommend);
        parcel.writeString(obfuscatedName);
        parcel.writeInt(frameRate);
        // The 1/0 marker lets the reader tell a null size from a present one.
        if (frameSize != null) {
            parcel.writeInt(1);
            parcel.writeInt(frameSize.getWidth());
            parcel.writeInt(frameSize.getHeight());
        } else {
            parcel.writeInt(0);
        }
        if (lowResSize != null) {
            parcel.writeInt(1);
            parcel.writeInt(lowResSize.getWidth());
            parcel.writeInt(lowResSize.getHeight());
        } else {
            parcel.writeInt(0);
        }
        parcel.writeInt(videoBitrate);
        parcel.writeInt(videoFrameRate);
        parcel.writeString(videoEncoderName);
    }

    /**
     * Rebuilds instances through the private Parcel constructor.
     */
    public static final Creator<VideoFileInfo> CREATOR = new Creator<VideoFileInfo>() {
        @Override
        public VideoFileInfo createFromParcel(Parcel inParcel) {
            return new VideoFileInfo(inParcel);
        }

        @Override
        public VideoFileInfo[] newArray(int size) {
            return new VideoFileInfo[size];
        }
    };
}
