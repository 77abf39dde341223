/*
 * Writes objects of a base type as JSON with a label that says which subtype each object is, and
 * reads them back as that subtype. registerSubtype pairs each subtype with a unique label. create
 * builds one adapter that writes the subtype's own JSON with the label added under the type field,
 * and on read looks the label up to pick the subtype's adapter. The delegates are copied when
 * create runs, so subtypes must be registered before Gson first asks for the base type.
 */
package com.fenvivan.dockandshare.media.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Gson type adapter factory for a base type with registered subtypes: each object is written
 * with its subtype's label under the type field, and read back as the subtype that label names.
 */
public class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private final Class<?> baseType;
    private final String typeFieldName;
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<String, Class<?>>();
    private final Map<Class<?>, String> subtypeToLabel = new LinkedHashMap<Class<?>, String>();

    private RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName) {
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<T>(baseType, typeFieldName);
    }

    /**
     * Rejects a type or label already used before either map changes, so the two maps stay exact
     * inverses; returns this so registrations chain.
     */
    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        if (subtypeToLabel.containsKey(type) || labelToSubtype.containsKey(label)) {
            throw new IllegalArgumentException("types and labels must be unique");
        }
        labelToSubtype.put(label, type);
        subtypeToLabel.put(type, label);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(final Gson gson, TypeToken<R> type) {
        // Only an exact class match is handled: a token for a subtype, or for any other type, gets
        // null, so Gson moves on to its next factory.
        if (type.getRawType() != baseType) {
            return null;
        }
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        final Map<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<String, TypeAdapter<?>>();
        final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new LinkedHashMap<Class<?>, TypeAdapter<?>>();
        for (Map.Entry<String, Class<?>> entry : labelToSubtype.entrySet()) {
            // getDelegateAdapter skips this factory, so even a subtype equal to the base type gets
            // Gson's next adapter instead of this one again.
            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            labelToDelegate.put(entry.getKey(), delegate);
            subtypeToDelegate.put(entry.getValue(), delegate);
        }

        // nullSafe writes a null value as JSON null and reads JSON null as null, so write and read
        // never receive null.
        return new TypeAdapter<R>() {
            @Override
            public void write(JsonWriter out, R value) throws IOException {
                // Looked up by exact runtime class: an instance of an unregistered subclass of a
                // registered subtype finds no delegate and throws.
                Class<?> srcType = value.getClass();
                String label = subtypeToLabel.get(srcType);
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) subtypeToDelegate.get(srcType);
                if (delegate == null) {
                    throw new JsonParseException("cannot serialize " + srcType.getName() + "; no subtype registered");
                }
                JsonObject source = delegate.toJsonTree(value).getAsJsonObject();
                // The label is added first so it leads the object, and a same-named field in the
                // subtype's own tree is skipped so it cannot replace the label; with type field
                // "type" and label "a", {"x":1} is written as {"type":"a","x":1}.
                JsonObject labelled = new JsonObject();
                labelled.addProperty(typeFieldName, label);
                for (Map.Entry<String, JsonElement> e : source.entrySet()) {
                    if (!typeFieldName.equals(e.getKey())) {
                        labelled.add(e.getKey(), e.getValue());
                    }
                }
                elementAdapter.write(out, labelled);
            }

            @Override
            public R read(JsonReader in) throws IOException {
                // The whole object is read into a tree first, so the label may sit anywhere in it,
                // not only first; that same tree then goes to the delegate.
                JsonElement element = elementAdapter.read(in);
                JsonElement labelElement = element.getAsJsonObject().get(typeFieldName);
                if (labelElement == null) {
                    throw new JsonParseException("cannot deserialize " + baseType.getName() + "; no field named " + typeFieldName);
                }
                String label = labelElement.getAsString();
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) labelToDelegate.get(label);
                if (delegate == null) {
                    throw new JsonParseException("cannot deserialize " + baseType.getName() + " subtype named " + label);
                }
                return delegate.fromJsonTree(element);
            }
        }.nullSafe();
    }
}
