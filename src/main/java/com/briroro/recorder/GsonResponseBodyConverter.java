/*
 * Parses a response body into the target type with its Gson adapter. A parse failure is logged and
 * yields a null result, so callers must null-check even successful responses.
 */
package com.briroro.recorder;

import okhttp3.ResponseBody;
import retrofit2.Converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

  @Override
  public T convert(ResponseBody value) {
    return fromResponseBody(value);
  }

  private final Gson gson;
  private final TypeAdapter<T> adapter;

  GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  // Returns null instead of throwing when the body cannot be parsed.
  public T fromResponseBody(ResponseBody value) {
    // charStream decodes with the charset from the body's Content-Type, falling back to UTF-8.
    JsonReader jsonReader = gson.newJsonReader(value.charStream());
    try {
      T result = adapter.read(jsonReader);
      return result;
    } catch (Exception e) {
      Logger.logError("CustomGsonResponse_okhttp", "convert: ", e);
      return null;
    } finally {
      // The body is closed whether parsing succeeds or fails.
      value.close();
    }
  }
}
