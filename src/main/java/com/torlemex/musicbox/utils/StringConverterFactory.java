/*
 * Delegates both directions to one ScalarsConverterFactory, which converts String, primitives and
 * their boxed types.
 */
package com.torlemex.musicbox.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/** Plain-text request and response bodies for Retrofit; hands on to converter-scalars. */
public class StringConverterFactory extends Converter.Factory
{
    private final Converter.Factory scalars = ScalarsConverterFactory.create();

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit)
    {
        // Returns null for other types, so Retrofit tries the next registered factory;
        // registration order decides which converter wins.
        return scalars.responseBodyConverter(type, annotations, retrofit);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
            Annotation[] methodAnnotations, Retrofit retrofit)
    {
        // The same null fallback applies to request bodies.
        return scalars.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
    }
}
