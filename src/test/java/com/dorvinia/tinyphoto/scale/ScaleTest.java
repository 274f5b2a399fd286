/*
 * Checks that ReflectiveFactory builds through the no-argument constructor when given no arguments
 * and through a matching constructor when given a Bitmap.Config. It must throw
 * NoSuchMethodException when the class has no matching constructor. A ViewState written with Java
 * serialization must read back with the same scale, center and orientation. WithConfig is the
 * one-argument target class.
 */
package com.dorvinia.tinyphoto.scale;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/** ReflectiveFactory constructor choice and ViewState serialization. */
@RunWith(RobolectricTestRunner.class)
public class ScaleTest {
    /**
     * Static and public so its constructor can be found by reflection without an enclosing
     * instance.
     */
    public static class WithConfig {
        final Bitmap.Config config;

        public WithConfig(Bitmap.Config config) {
            this.config = config;
        }
    }

    @Test
    public void reflectiveFactoryPicksConstructor() throws Exception {
        assertTrue(new ReflectiveFactory<Object>(ArrayList.class).create() instanceof ArrayList);
        assertEquals(Bitmap.Config.RGB_565, new ReflectiveFactory<>(WithConfig.class, Bitmap.Config.RGB_565).create().config);
        try {
            // ArrayList has no constructor taking a Bitmap.Config, so create must throw; reaching
            // fail() fails the test.
            new ReflectiveFactory<>(ArrayList.class, Bitmap.Config.RGB_565).create();
            fail();
        } catch (NoSuchMethodException expected) {
        }
    }

    @Test
    public void viewStateSurvivesSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new ViewState(2.5f, new PointF(10f, 20f), 90));
        }
        ViewState state = (ViewState) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // A delta of 0 demands the float survive the round trip exactly.
        assertEquals(2.5f, state.getScale(), 0f);
        assertEquals(90, state.getOrientation());
        // Setting the returned point to zero must leave the stored center at 10, 20, so getCenter
        // must hand back a copy.
        state.getCenter().set(0f, 0f);
        assertEquals(new PointF(10f, 20f), state.getCenter());
    }
}
