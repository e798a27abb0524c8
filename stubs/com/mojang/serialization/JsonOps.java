// Stand-in for DataFixerUpper's com.mojang.serialization.JsonOps: DynamicOps over Gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class JsonOps implements DynamicOps<JsonElement> {
    /**
     * DataFixerUpper's JsonOps also has a COMPRESSED instance and a constructor that takes a
     * compressed flag; this stub has only the plain form.
     */
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(final Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(final boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(final String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(final Stream<JsonElement> elements) {
        final JsonArray array = new JsonArray();
        elements.forEach(array::add);
        return array;
    }

    /**
     * Keys arrive here as Strings, while DataFixerUpper's JsonOps builds an object from a stream
     * of key-value pairs of JsonElement.
     */
    @Override
    public JsonElement createMap(final Map<String, JsonElement> fields) {
        final JsonObject object = new JsonObject();
        fields.forEach(object::add);
        return object;
    }

    @Override
    public DataResult<Number> getNumberValue(final JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(final JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().intValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(final JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(final JsonElement input) {
        if (input instanceof JsonArray array) return DataResult.success(StreamSupport.stream(array.spliterator(), false));
        return DataResult.error(() -> "Not a json array: " + input);
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMap(final JsonElement input) {
        if (input instanceof JsonObject object) {
            final Map<String, JsonElement> fields = new LinkedHashMap<>();
            for (final Map.Entry<String, JsonElement> e : object.entrySet()) fields.put(e.getKey(), e.getValue());
            return DataResult.success(fields);
        }
        return DataResult.error(() -> "Not a json object: " + input);
    }

    @Override
    public <U> U convertTo(final DynamicOps<U> out, final JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isBoolean()) return out.createBoolean(p.getAsBoolean());
        if (input instanceof JsonNull) return out.empty();
        return DynamicOps.super.convertTo(out, input);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
