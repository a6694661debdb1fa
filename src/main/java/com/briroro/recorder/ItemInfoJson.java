/*
 * Converts lists of watermark items to and from a JSON array string. Each array element is an
 * object whose "type" string picks a codec from a static map holding two entries, one for text
 * items and one for image items. The base codec reads and writes the id, size ratios and landscape
 * and portrait centres shared by every item, and each subclass adds its own fields on top. Parsing
 * falls back to an empty list on any JSON error, while serializing keeps whatever was written
 * before the error.
 */
package com.briroro.recorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 水印配置的序列化和反序列化使用json格式
 */

class ItemInfoJson {
    /**
     * Keyed by the same string that toJson writes under "type" via getType, so a round trip works
     * only for items whose getType returns one of the two registered keys.
     */
    private static final HashMap<String, ItemCodec> codecs = new HashMap<>();

    static {
        codecs.put("TextItemInfo", new TextItemCodec());
        codecs.put("ImageItemInfo", new ImageItemCodec());
    }

    /***
     * 根据序列化json字符串，获取items对象
     * @return json字符串对应的List<BaseItemInfo>
     */
    public static List<BaseItemInfo> parseItems(String json) {
        List<BaseItemInfo> items;
        try {
            JSONArray mat_list = new JSONArray(json);
            items = new ArrayList<>(mat_list.length());
            for (int i = 0; i < mat_list.length(); i++) {
                JSONObject job = mat_list.getJSONObject(i);
                String type = job.getString("type");
                // getString throws JSONException if an element has no "type", which sends the
                // whole parse to the catch below.
                items.add(codecs.get(type).fromJson(job));
            }
        } catch (JSONException e) {
            // An empty array gives an empty list through the loop. An invalid string or a bad
            // element lands here and discards the items already parsed, so callers never get a
            // partial list.
            Logger.error("json error", e);
            items = new ArrayList<>();
        }
        return items;
    }

    /***
     * 将item对象序列化json字符串
     */
    public static String serializeItems(List<BaseItemInfo> items) {
        JSONArray matArray = new JSONArray();
        try {
            for (BaseItemInfo item : items) {
                String type = item.getType();
                // Items are appended in list order. If one toJson throws, the loop stops and the
                // returned array holds only the earlier items.
                matArray.put(codecs.get(type).toJson(item));
            }
        } catch (JSONException e) {
            Logger.error("json error", e);
        }
        return matArray.toString();
    }

    /**
     * fromJson builds one concrete item, readBaseFields fills the common fields of an item already
     * created, and toJson writes those common fields plus "type"; subclasses extend toJson by
     * calling super.toJson and adding their own keys.
     */
    abstract static class ItemCodec<T extends BaseItemInfo> {

        abstract T fromJson(JSONObject json) throws JSONException;

        void readBaseFields(BaseItemInfo item, JSONObject jo) throws JSONException {
            item.id = jo.getInt("id");
            // JSON keys differ from field names: "width" and "height" hold the ratios, the "h"
            // keys hold the landscape centre and the "v" keys the portrait centre. Doubles are
            // narrowed back to float.
            item.widthRatio = (float) jo.getDouble("width");
            item.heightRatio = (float) jo.getDouble("height");
            item.landscapeCenterX = (float) jo.getDouble("hCenterX");
            item.landscapeCenterY = (float) jo.getDouble("hCenterY");
            item.portraitCenterX = (float) jo.getDouble("vCenterX");
            item.portraitCenterY = (float) jo.getDouble("vCenterY");
        }

        JSONObject toJson(T item) throws JSONException {
            JSONObject jo = new JSONObject();
            jo.put("id", item.id);
            jo.put("type", item.getType());
            jo.put("width", item.widthRatio);
            jo.put("height", item.heightRatio);
            jo.put("hCenterX", item.landscapeCenterX);
            jo.put("hCenterY", item.landscapeCenterY);
            jo.put("vCenterX", item.portraitCenterX);
            jo.put("vCenterY", item.portraitCenterY);
            return jo;
        }
    }

    /**
     * Extends the raw ItemCodec, so its overrides take and return BaseItemInfo and the cast to
     * TextItemInfo happens in toJson.
     */
    static class TextItemCodec extends ItemCodec {
        @Override
        public BaseItemInfo fromJson(JSONObject json) throws JSONException {
            return parseText(json);
        }

        @Override
        JSONObject toJson(BaseItemInfo item) throws JSONException {
            return textToJson((TextItemInfo) item);
        }

        public TextItemInfo parseText(JSONObject jo) throws JSONException {
            TextItemInfo item = new TextItemInfo();
            readBaseFields(item, jo);
            // The text is stored under "content", and textColor is read as an int, matching how
            // textToJson writes it.
            item.text = jo.getString("content");
            item.textSize = (float) jo.getDouble("textSize");
            item.textColor = jo.getInt("textColor");
            return item;
        }

        JSONObject textToJson(TextItemInfo item) throws JSONException {
            JSONObject jo = super.toJson(item);
            jo.put("content", item.text);
            jo.put("textSize", item.textSize);
            jo.put("textColor", item.textColor);
            return jo;
        }
    }

    static class ImageItemCodec extends ItemCodec {


        @Override
        public BaseItemInfo fromJson(JSONObject json) throws JSONException {
            return parseImage(json);
        }

        @Override
        JSONObject toJson(BaseItemInfo item) throws JSONException {
            // Casts to DeleteConfirmEvent, so only items of that class can be serialized through
            // this codec.
            return imageToJson((DeleteConfirmEvent) item);
        }

        public DeleteConfirmEvent parseImage(JSONObject jo) throws JSONException {
            DeleteConfirmEvent item = new DeleteConfirmEvent();
            readBaseFields(item, jo);
            // Besides the base fields, only "path" is kept for this item type.
            item.path = jo.getString("path");
            return item;
        }

        JSONObject imageToJson(DeleteConfirmEvent item) throws JSONException {
            JSONObject jo = super.toJson(item);
            jo.put("path", item.path);
            return jo;
        }
    }
}
