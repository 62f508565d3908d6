/*
 * Converts ChannelIndexTypes to and from JSON for Gson. serialize writes the enum constant's name
 * as a JSON string. deserialize maps the strings "DepthIndexValue" and "Depth" to Depth and every
 * other string to Time.
 */
package net.elsaza.liverig.talvitro.deserializers;

import Energistics.Datatypes.ChannelData.ChannelIndexTypes;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ChannelIndexTypesTypeAdapter
        implements JsonDeserializer<ChannelIndexTypes>, JsonSerializer<ChannelIndexTypes> {

    @Override
    public JsonElement serialize(ChannelIndexTypes src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.name());
    }

    @Override
    public ChannelIndexTypes deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The comparison is case-sensitive, so any other value, including "Time" or "depth", falls
        // through to Time.
        if ("DepthIndexValue".equals(json.getAsString()) || "Depth".equals(json.getAsString()))
            return ChannelIndexTypes.Depth;

        return ChannelIndexTypes.Time;
    }
}
