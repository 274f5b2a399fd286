package com.dorvinia.tinyphoto.scale;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;

/**
 * Implementation of {@link InstanceFactory} that uses reflection to call a constructor of the given class.
 * @param <T> Type of object.
 */
public class ReflectiveFactory<T> implements InstanceFactory<T> {

    private Class<? extends T> instanceClass;

    private Bitmap.Config config;

    /**
     * Create a new {@link ReflectiveFactory} for the given class.
     * @param instanceClass the class to instantiate. The class must have a nullary (no parameter)
     * constructor.
     */
    public ReflectiveFactory(@NonNull Class<? extends T> instanceClass) {
        this(instanceClass, null);
    }

    /**
     * Create a new {@link ReflectiveFactory} for the given class.
     * @param instanceClass the class to instantiate. If a {@link Bitmap.Config} is given, the class must have a
     * public constructor that takes a {@link Bitmap.Config}, otherwise a nullary constructor.
     * @param bitmapConfig an optional {@link Bitmap.Config} passed to the constructor.
     */
    public ReflectiveFactory(@NonNull Class<? extends T> instanceClass, Bitmap.Config bitmapConfig) {
        this.instanceClass = instanceClass;
        this.config = bitmapConfig;
    }

    @Override
    public T create() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // A null config selects the nullary constructor. Otherwise the class needs a public
        // constructor taking a Bitmap.Config, or getConstructor throws NoSuchMethodException.
        // Constructor failures reach the caller wrapped in InvocationTargetException.
        if(config == null) {
            return instanceClass.newInstance();
        }
        return instanceClass.getConstructor(Bitmap.Config.class).newInstance(config);
    }
}
