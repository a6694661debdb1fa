package com.briroro.recorder;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

final class GsonResponseBodyConverter<T> implements crh {

  @Override
  public Object b(Object value) {
    return fromResponseBody((cmh) value);
  }

  private final Gson gson;
  private final TypeAdapter<T> adapter;

  GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  // Returns null instead of throwing when the body cannot be parsed.
  public T fromResponseBody(cmh value) {
    JsonReader jsonReader = gson.newJsonReader(value.charStream());
    try {
      T result = adapter.read(jsonReader);
      return result;
    } catch (Exception e) {
      Logger.logError("CustomGsonResponse_okhttp", "convert: ", e);
      return null;
    } finally {
      value.close();
    }
  }
}
