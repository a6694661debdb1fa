package com.briroro.recorder;

import com.google.gson.JsonObject;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in: starts the local servers from stubs/ that the app needs on 127.0.0.1 (the maker's content
 * and live backend with the cloud SDK's pipes, reports, update check and FAQ pages, the YouTube and
 * Twitch APIs and an RTMP ingest), gives them their data (remote-config pipes, frames, cards, pictures)
 * and points the app's base-URL settings at them. Surefire runs it as a
 * JUnit listener (pom.xml), so they are up once a JVM before any Application is created; a setting that
 * a test cleared is pointed back at them before the next test.
 */
public final class StandIns extends RunListener {
    private static final Map<String, String> SETTINGS = new LinkedHashMap<>();

    @Override
    public void testRunStarted(Description description) throws Exception {
        startAll();
    }

    @Override
    public void testStarted(Description description) {
        SETTINGS.forEach((key, value) -> {
            if (System.getProperty(key) == null) {
                System.setProperty(key, value);
            }
        });
    }

    public static synchronized void startAll() throws Exception {
        if (!SETTINGS.isEmpty()) {
            return;
        }
        LiveBackendStub live = new LiveBackendStub();
        ContentServerStub content = new ContentServerStub() {
            @Override
            protected Object[] handle(Call call) throws IOException {
                Object[] answer = super.handle(call);
                return (Integer) answer[0] == 404 && !call.path.equals("pipe") ? live.handle(call) : answer;
            }
        };
        content.logName = "content";
        String base = content.baseUrl().replaceAll("/$", "");
        // The scene list (pipe 5) and the theme list (pipe 9, registered with an empty id).
        content.pipes.put("5d678f42e4b0469c83673461",
                "{\"apps\":[{\"pkg\":\"com.standin.game\",\"className\":\"com.standin.game.PlayActivity\",\"type\":\"game\"}]}");
        String theme = content.putTheme("blue", 3, "{\"package\":\"com.fenix.theme.blue\"}");
        String icon = content.putPicture("themes/blue/icon.png", png(0x1E5AA8, 64, 64));
        content.pipes.put("", "[{\"id\":\"blue\",\"name\":\"Blue\",\"versionCode\":3,\"size\":2048,\"url\":\"" + theme
                + "\",\"icon\":\"" + icon + "\",\"thumbs\":[\"" + icon + "\"]}]");
        // The caption fonts (pipe 3), from the fonts the app ships.
        String fonts = "";
        for (String name : new String[]{"Regular", "Light"}) {
            byte[] ttf = java.nio.file.Files.readAllBytes(new File("src/main/assets/fonts/Roboto-" + name + ".ttf").toPath());
            fonts += ",{\"name\":\"" + name + "\",\"url\":\"" + content.putPicture("fonts/" + name + ".ttf", ttf) + "\",\"textSize\":12}";
        }
        content.pipes.put("5d678ed4e4b0469c8367345f", "{\"font\":[" + fonts.substring(1) + "]}");
        // The intro and outro templates (pipes 1 and 2), each with its landscape and portrait picture.
        String[][] templates = {{"5d678ddae4b0469c8367345d", "intro", "Bold", "0xC62828"}, {"5d678e6fe4b0469c8367345e", "outro", "Thanks", "0x2E7D32"}};
        for (String[] t : templates) {
            int rgb = Integer.decode(t[3]);
            content.pipes.put(t[0], "[{\"templateName\":\"" + t[2] + "\",\"hTemplatePath\":\""
                    + content.putPicture("templates/" + t[1] + "_h.png", png(rgb, 320, 180)) + "\",\"vTemplatePath\":\""
                    + content.putPicture("templates/" + t[1] + "_v.png", png(rgb, 180, 320)) + "\"}]");
        }
        // The function switches (pipe 6): live on YouTube and Twitch, chat and viewers looked up at their usual pace.
        content.pipes.put("5d67904ce4b0469c83673464", "{\"youtube\":{\"enable\":true},\"twitch\":{\"enable\":true},"
                + "\"tagEnable\":true,\"chatMinInterval\":10,\"viewsMinInterval\":30}");
        // The cloud cards (pipe 8) of the videos and pictures tabs, opening the stand-in's help page.
        String help = content.putFile("card/help.html", "<html><body><h3>Tips</h3><p>Record, edit and share your screen.</p></body></html>");
        content.pipes.put("5d678fa3e4b0469c83673463", "{\"video\":[{\"isShow\":true,\"action\":\"" + help + "\",\"thumbUrl\":\""
                + content.putPicture("card/video.png", png(0x6A1B9A, 320, 180)) + "\",\"title\":\"Recording tips\",\"location\":1,"
                + "\"isCanDelete\":true}],\"image\":[{\"isShow\":true,\"action\":\"" + help + "\",\"thumbUrl\":\""
                + content.putPicture("card/image.png", png(0x00838F, 320, 180)) + "\",\"location\":1,\"isCanDelete\":true}]}");
        // The camera's frames (stickers with their padding) and the editor's frames, with their pictures.
        content.putSticker("heart", png(0xE91E63, 64, 64), 25);
        content.putSticker("star", png(0xFFC107, 64, 64), 10);
        JsonObject frame = new JsonObject();
        frame.addProperty("id", 7);
        frame.addProperty("thumbUrl", content.putPicture("frames/7_thumb.png", png(0x1565C0, 64, 64)));
        frame.addProperty("imageSquare", content.putPicture("frames/7_square.png", png(0x1565C0, 320, 320)));
        frame.addProperty("imageRectLandscape", content.putPicture("frames/7_landscape.png", png(0x1565C0, 320, 180)));
        frame.addProperty("imageRectPortrait", content.putPicture("frames/7_portrait.png", png(0x1565C0, 180, 320)));
        content.frames.add(frame);
        content.putFile("show_touch_description/FAQ.html", "<html><body><h3>Show touches</h3><p>Turn on "
                + "Settings &gt; Developer options &gt; Show taps to show your touches in the recording.</p></body></html>");
        content.putFile("rtmp_faq/FAQ.html", "<html><body><h3>RTMP</h3><p>Enter the server address (rtmp://...) "
                + "and the stream key that your live platform gives you.</p></body></html>");
        File dir = new File("target/rtmp-received");
        dir.mkdirs();
        RtmpReceiverStub rtmp = new RtmpReceiverStub(dir);
        YouTubeApiStub youtube = new YouTubeApiStub(rtmp.url("live2", ""), "stream-1");
        TwitchApiStub twitch = new TwitchApiStub(rtmp.url("app", "{stream_key}"));
        youtube.logName = "YouTube";
        live.youtube = youtube;
        twitch.logName = "Twitch";
        twitch.logo = png(0x9146FF, 64, 64);
        SETTINGS.put("fenix.api.base", content.baseUrl());
        SETTINGS.put("fenix.update.base", content.baseUrl());
        SETTINGS.put("fenix.cloud.base", base);
        SETTINGS.put("fenix.report.base", base);
        SETTINGS.put("fenix.faq.base", base);
        SETTINGS.put("fenix.youtube.base", youtube.apiBase());
        SETTINGS.put("fenix.youtube.upload", youtube.uploadBase());
        SETTINGS.put("fenix.twitch.base", twitch.apiBase());
        SETTINGS.forEach(System::setProperty);
        System.out.println("stand-ins: content and live backend " + content.baseUrl() + ", YouTube " + youtube.apiBase()
                + ", Twitch " + twitch.apiBase() + ", RTMP " + rtmp.url("app", ""));
    }

    /** A plain picture of one colour. */
    private static byte[] png(int rgb, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
