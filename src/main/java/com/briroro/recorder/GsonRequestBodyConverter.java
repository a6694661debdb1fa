package com.briroro.recorder;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

final class GsonRequestBodyConverter<T> implements crh {
  private static final clz MEDIA_TYPE = clz.a("application/json; charset=UTF-8");
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  @Override
  public Object b(Object value) throws IOException {
    return toRequestBody((T) value);
  }

  private final Gson gson;
  private final TypeAdapter<T> adapter;

  GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  /**
   * Serializes the value as UTF-8 JSON into an in-memory buffer and wraps it with the JSON media
   * type.
   */
  public cmf toRequestBody(T value) throws IOException {
    coy buffer = new coy();
    OutputStreamWriter writer = new OutputStreamWriter(buffer.d(), UTF_8);
    JsonWriter jsonWriter = gson.newJsonWriter(writer);
    adapter.write(jsonWriter, value);
    // Closing flushes the characters still pending in the OutputStreamWriter; reading the buffer
    // before this could lose the end of the JSON.
    jsonWriter.close();
    return cmf.a(MEDIA_TYPE, buffer.q());
  }
}
