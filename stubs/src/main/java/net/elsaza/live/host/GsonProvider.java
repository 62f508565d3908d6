/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: JSON bodies of the
 * web services, read and written with the host's Gson (LiveJson); a value is written by its own class
 * unless declared of a generic type. Text, bytes and streams are left to the JAX-RS implementation.
 */
package net.elsaza.live.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import com.google.gson.Gson;
import net.elsaza.live.LiveJson;

class GsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
    private final Gson gson = LiveJson.create();

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return json(mediaType) && !plain(type);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> httpHeaders, InputStream entityStream) {
        return gson.fromJson(new InputStreamReader(entityStream, StandardCharsets.UTF_8), genericType);
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return json(mediaType) && !plain(type);
    }

    @Override
    public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        // A value of a plain declared class is written by its own class, so a subclass keeps its fields.
        gson.toJson(value, genericType instanceof Class ? value.getClass() : genericType, writer);
        writer.flush();
    }

    private static boolean json(MediaType mediaType) {
        return mediaType == null || mediaType.isWildcardSubtype() || mediaType.getSubtype().equals("json")
                || mediaType.getSubtype().endsWith("+json");
    }

    private static boolean plain(Class<?> type) {
        return type == String.class || type == byte[].class || InputStream.class.isAssignableFrom(type)
                || Reader.class.isAssignableFrom(type) || StreamingOutput.class.isAssignableFrom(type);
    }
}
