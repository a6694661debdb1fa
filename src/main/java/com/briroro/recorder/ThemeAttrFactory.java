/*
 * Maps attribute names to ThemeAttr types and builds a filled-in instance on each call; the map's
 * own instances serve only to pick the type.
 */
package com.briroro.recorder;

import java.util.HashMap;
import java.util.Objects;

public class ThemeAttrFactory {
    private static HashMap<String, ThemeAttr> attrMap = new HashMap<>();

    static {

        // The map is filled once here and only read afterward.
        attrMap.put("background", new BackgroundAttr());
        attrMap.put("textColor", new TextColorAttr());
        attrMap.put("src", new ImageSrcAttr());
        attrMap.put("tabIndicatorColor", new TabIndicatorAttr());
        attrMap.put("VideoStopImg", new VideoStopImgAttr());
    }

    public static ThemeAttr create(String attrName, int resId, String entryName, String typeName) {
        // Throws NullPointerException for an unregistered name, so callers check hasAttr first.
        ThemeAttr themeAttr = Objects.requireNonNull(attrMap.get(attrName));
        // Each call gets a fresh instance of the registered attribute type
        ThemeAttr attr = themeAttr;
        // A new object is needed because the fields hold one view's resource; reusing the
        // registered instance would let later calls overwrite values already handed to earlier
        // views.
        if (themeAttr instanceof BackgroundAttr) {
            attr = new BackgroundAttr();
        } else if (themeAttr instanceof TextColorAttr) {
            attr = new TextColorAttr();
        } else if (themeAttr instanceof ImageSrcAttr) {
            attr = new ImageSrcAttr();
        } else if (themeAttr instanceof VideoStopImgAttr) {
            attr = new VideoStopImgAttr();
        } else if (themeAttr instanceof TabIndicatorAttr) {
            attr = new TabIndicatorAttr();
        }
        if (attr == null) {
            return null;
        }
        attr.attrName = attrName;
        attr.resId = resId;
        attr.resName = entryName;
        attr.resType = typeName;
        return attr;
    }


    public static boolean hasAttr(String attrName) {
        return attrMap.containsKey(attrName);
    }
}
