/*
 * Renders the Wi-Fi transfer web page that lists recorded videos and images for download. serve
 * ignores the request and returns the HTML from buildMainPage. buildMainPage loads mainpage.html
 * through AssetLoader and swaps its @ placeholders for asset URLs under /webservice_asset/,
 * localized strings and the two item lists. buildVideoItems and buildImageItems gather files from
 * StorageConfig directories and sort them newest first. They fill one item template per file, with
 * a link built from serverUrl, a directory prefix and the URL-encoded file name.
 */
package com.briroro.recorder;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.IStatus;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import android.content.res.Resources;
import android.text.format.Formatter;

import com.fenix.videoeditor.screenrecorder.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiTransferPlugin implements RequestPlugin {
    /**
     * Replaced in the constructor by the given ip and port.
     */
    private String serverUrl = "http://172.0.0.1:80";
    private String assetUrl;
    /**
     * Shared by both lists; orders files by last-modified time, newest first.
     */
    private Comparator<File> fileComparator = new FileTimeComparator();
    private FilenameFilter videoFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            File file = new File(dir, filename);
            // Accepts existing non-directory entries whose names end in ".mp4", case-sensitive;
            // the non-short-circuit & still gives the same result as &&.
            boolean accept = file.exists()&!file.isDirectory()&filename.endsWith(".mp4");
            return accept;
        }
    };

    private FilenameFilter imageFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            File file = new File(dir, filename);
            // Same checks as videoFilter, but for names ending in png, jpg, jpeg or gif.
            boolean accept = file.exists()&!file.isDirectory()
                    &(filename.endsWith(".png")||filename.endsWith(".jpg")||filename.endsWith(".jpeg")||filename.endsWith(".gif"));
            return accept;
        }
    };

    public WifiTransferPlugin(String ip, int port) {
        serverUrl = "http://" + ip + ":" + port;
        assetUrl = serverUrl + "/webservice_asset/";
    }

    @Override
    public Response serve(Map<String, String> headers, Map<String, String> parms, IHTTPSession session, String uri) {
        // Every request reaching this plugin gets the page; headers, parameters and uri are
        // unused.
        return createResponse(Status.OK, "text/html", buildMainPage());
    }

    public static Response createResponse(IStatus status, String mimeType, String message) {
        Response res = NanoHTTPD.newFixedLengthResponse(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private String buildMainPage() {
        AssetLoader assetLoader = new AssetLoader();
        String html = assetLoader.load("mainpage.html");

        // String.replace swaps every occurrence of each placeholder, not just the first.
        html = html.replace("@style",assetUrl + "style.css");
        html = html.replace("@jquery",assetUrl + "jquery-3.1.1.js");
        html = html.replace("@script", assetUrl + "script.js");
        html = html.replace("@label", assetUrl + "fenix_wifi_labe.jpg");
        html = html.replace("@video_navi_normal", assetUrl + "fenix_wifi_video_normal.png");
        html = html.replace("@video_navi_selected", assetUrl + "fenix_wifi_video_selected.png");
        html = html.replace("@image_navi_normal", assetUrl + "fenix_wifi_image_normal.png");
        html = html.replace("@image_navi_selected", assetUrl + "fenix_wifi_image_selected.png");
        html = html.replace("@video_selected", assetUrl + "fenix_wifi_video_selected.png");
        html = html.replace("@image_normal", assetUrl + "fenix_wifi_image_normal.png");
        html = html.replace("@selectall_bg", assetUrl + "fenix_wifi_button1.png");
        html = html.replace("@download_bg", assetUrl + "fenix_wifi_button2.png");
        // The item lists go in before the localized strings, so any matching placeholder text
        // inside them is also replaced.
        html = html.replace("@videos", buildVideoItems());
        html = html.replace("@images", buildImageItems());

        Resources resources = FenixRecorderApplication.getAppContext().getResources();

        html = html.replace("@multilan_video", resources.getString(R.string.fenix_wifi_transfer_video));
        html = html.replace("@multilan_image", resources.getString(R.string.fenix_wifi_transfer_image));
        html = html.replace("@multilan_filename", resources.getString(R.string.fenix_wifi_transfer_file_name));
        html = html.replace("@multilan_size", resources.getString(R.string.fenix_common_size));
        html = html.replace("@multilan_selectall", resources.getString(R.string.fenix_wifi_transfer_select_all));
        html = html.replace("@multilan_unselectall", resources.getString(R.string.fenix_wifi_transfer_unselect_all));
        html = html.replace("@multilan_download", resources.getString(R.string.fenix_common_download));


        return html;
    }

    private String buildVideoItems() {
        AssetLoader assetLoader = new AssetLoader();
        String videoItem = assetLoader.load("video_item.html");

        StringBuilder items = new StringBuilder();
        List<String> dirs = new ArrayList<>();
        Map<String,String> namesMap = new HashMap<>();
        List<String> screenVideos = StorageConfig.Video.getScreenDirs();
        for (String dir : screenVideos) {
            // Video directories map to themselves, so a video link's prefix is the full directory
            // path.
            namesMap.put(dir, dir);
        }
        dirs.addAll(screenVideos);

        List<String> pictureEditVideos = StorageConfig.Video.getEditDirs();
        for (String dir : pictureEditVideos) {
            namesMap.put(dir, dir);
        }
        dirs.addAll(pictureEditVideos);

        List<String> facecamVideos = StorageConfig.Video.getFacecamDirs();
        for (String dir : facecamVideos) {
            namesMap.put(dir, dir);
        }
        dirs.addAll(facecamVideos);

        List<File> videoFiles = new ArrayList<>();
        Map<File, String> fileToDirMap = new HashMap<>();
        // A directory listed more than once is scanned once per occurrence, and namesMap keeps the
        // last name put for it.
        for (String dir : dirs) {
            if (dir == null) {
                continue;
            }
            String dirname = namesMap.get(dir);
            File dirFile = new File(dir);
            // Null entries, missing paths and plain files are skipped.
            if (!dirFile.exists() || dirFile.isFile()) {
                continue;
            }
            File[] files = dirFile.listFiles(videoFilter);
            // listFiles returns null when the directory cannot be read.
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // Remembers each file's source directory, since sorting merges all directories
                // into one list.
                fileToDirMap.put(file, dirname);
                videoFiles.add(file);
            }
        }

        Collections.sort(videoFiles, fileComparator);

        for (File videoFile : videoFiles) {
            String dirname = fileToDirMap.get(videoFile);
            String encodeUrl;
            try {
                // Only the file name is encoded, e.g. "/sdcard/Rec" and "my clip.mp4" give
                // "/sdcard/Rec/my+clip.mp4".
                encodeUrl = dirname + File.separator + URLEncoder.encode(videoFile.getName(),"utf-8");
            } catch (UnsupportedEncodingException e) {
                // A name that fails to encode is left out of the list.
                continue;
            }
            items.append(buildVideoItem(videoItem, videoFile, encodeUrl));
        }

        return items.toString();
    }

    private String buildVideoItem(String videoItem, File video, String parentName) {
        // parentName holds the whole encoded path, which is appended to serverUrl to form the
        // download link.
        String itemUrl = serverUrl + parentName;
        String itemName = video.getName();
        // Size text comes from Android's Formatter using the app context.
        String itemSize = Formatter.formatFileSize(FenixRecorderApplication.getAppContext(),video.length());
        videoItem = videoItem.replace("@video_url",itemUrl);
        videoItem = videoItem.replace("@video-name",itemName);
        videoItem = videoItem.replace("@video-size",itemSize);
        return videoItem;
    }

    private String buildImageItems() {
        AssetLoader assetLoader = new AssetLoader();
        String imageItem = assetLoader.load("image_item.html");
        StringBuilder items = new StringBuilder();
        List<String> dirs = new ArrayList<>();
        Map<String,String> namesMap = new HashMap<>();
        List<String> screenImages = StorageConfig.Image.getScreenshotDirs();
        for (String dir : screenImages) {
            // Image directories map to fixed short prefixes such as "/Screenshots" rather than
            // their real paths, so image links use those prefixes.
            namesMap.put(dir, "/Screenshots");
        }
        dirs.addAll(screenImages);

        List<String> picImages = StorageConfig.Image.getEditDirs();
        for (String dir : picImages) {
            namesMap.put(dir, "/PictureEdit");
        }
        dirs.addAll(picImages);

        List<String> gifImages = StorageConfig.Image.getGifDirs();
        for (String dir : gifImages) {
            namesMap.put(dir, "/GIF");
        }
        dirs.addAll(gifImages);

        List<File> imageFiles = new ArrayList<>();
        Map<File, String> fileToDirMap = new HashMap<>();
        for (String dir : dirs) {
            if (dir == null) {
                continue;
            }
            String dirname = namesMap.get(dir);
            File dirFile = new File(dir);
            if (!dirFile.exists() || dirFile.isFile()) {
                continue;
            }
            File[] files = dirFile.listFiles(imageFilter);
            if (files == null) {
                continue;
            }
            for (File file : files) {
                imageFiles.add(file);
                fileToDirMap.put(file, dirname);
            }
        }

        Collections.sort(imageFiles, fileComparator);

        for (File imageFile : imageFiles) {
            String dirname = fileToDirMap.get(imageFile);
            // Image names are URL-encoded, like video names.
            String encodeUrl;
            try {
                encodeUrl = dirname + File.separator + URLEncoder.encode(imageFile.getName(),"utf-8");
            } catch (UnsupportedEncodingException e) {
                continue;
            }
            items.append(buildImageItem(imageItem, imageFile, encodeUrl));
        }

        return items.toString();
    }

    private String buildImageItem(String imageItem, File image, String parentName) {
        String itemUrl = serverUrl + parentName;
        String itemName = image.getName();
        String itemSize = Formatter.formatFileSize(FenixRecorderApplication.getAppContext(),image.length());
        imageItem = imageItem.replace("@image_url",itemUrl);
        imageItem = imageItem.replace("@image-name",itemName);
        imageItem = imageItem.replace("@image-size",itemSize);
        return imageItem;
    }

    /**
     * Raw Comparator that casts both arguments to File; it is used only on the File lists sorted
     * above.
     */
    class FileTimeComparator implements Comparator {

        private FileTimeComparator() {}

        @Override
        public int compare(Object o1, Object o2) {
            return compareByModifiedTime((File) o1,(File) o2);
        }

        // last modified in sort by descending order
        public int compareByModifiedTime(File file1, File file2) {
            // E.g. modified times 200 and 100: compare(200, 100) returns -1, putting the newer
            // file first.
            if (file1.lastModified() < file2.lastModified()) {
                return 1;
            } else if (file1.lastModified() > file2.lastModified()) {
                return -1;
            }
            // Equal times keep their listing order, since Collections.sort is stable.
            return 0;
        }
    }
}
