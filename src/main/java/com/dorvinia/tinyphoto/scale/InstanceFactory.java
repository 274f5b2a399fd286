package com.dorvinia.tinyphoto.scale;

import java.lang.reflect.InvocationTargetException;

/**
 * Creates instances of a type.
 * @param <T> type of object that can be created
 */
public interface InstanceFactory<T> {
    /**
     * Create a new instance.
     * @return the new object.
     */
    T create() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;
}
