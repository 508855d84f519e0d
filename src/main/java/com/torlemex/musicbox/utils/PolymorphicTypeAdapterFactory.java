package com.torlemex.musicbox.utils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

/**
 * Gson (de)serialisation of a base type and its registered subtypes, each tagged in the type
 * field with its label (by default its simple class name), also when a subtype is written as itself (as
 * the elements of a collection are); hands on to gson-extras' RuntimeTypeAdapterFactory.
 */
public class PolymorphicTypeAdapterFactory<T> implements TypeAdapterFactory
{
    private final RuntimeTypeAdapterFactory<T> factory;

    private PolymorphicTypeAdapterFactory(Class<T> baseType, String typeFieldName)
    {
        factory = RuntimeTypeAdapterFactory.of(baseType, typeFieldName).recognizeSubtypes();
    }

    public static <T> PolymorphicTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName)
    {
        return new PolymorphicTypeAdapterFactory<>(baseType, typeFieldName);
    }

    public static <T> PolymorphicTypeAdapterFactory<T> of(Class<T> baseType)
    {
        return of(baseType, "type");
    }

    public PolymorphicTypeAdapterFactory<T> registerSubtype(Class<? extends T> type)
    {
        factory.registerSubtype(type);
        return this;
    }

    public PolymorphicTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label)
    {
        factory.registerSubtype(type, label);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type)
    {
        return factory.create(gson, type);
    }
}
