package com.tellatec.smartglass.support.camera2.internal;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class Util {
    private Util() {
    }

    /**
     * Captures the Class of a generic type that has no class literal: an anonymous subclass such
     * as {@code new TypeHelp<Range<Integer>[]>() {}} gives Range[].class in mClass.
     */
    public abstract static class TypeHelp<T> {
        public final Class<T> mClass;

        @SuppressWarnings("unchecked")
        protected TypeHelp() {
            Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            mClass = (Class<T>) rawClass(type);
        }

        private static Class<?> rawClass(Type type) {
            if (type instanceof ParameterizedType)
                return rawClass(((ParameterizedType) type).getRawType());
            if (type instanceof GenericArrayType)
                return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
            return (Class<?>) type;
        }
    }
}
