/*
 * Checks that every resource id in the SDK's R class matches the id that the app's R class gives
 * the same name. For each nested type of R, it looks up the app's class with the same simple name
 * and skips any type or field the app lacks. It then compares int fields by value and int[] fields
 * element by element, and names a failing field as Type.field.
 */
package com.galdador.aop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Field;

/** The SDK's fixed ids agree with the ones aapt gives the same resources (public.xml is current). */
public class AopRTest {

    @Test
    public void everySharedResourceHasTheSdksId() throws Exception {
        for (Class<?> type : R.class.getDeclaredClasses()) {
            Class<?> app;
            try {
                app = Class.forName("com.galdador.airmonitor.R$" + type.getSimpleName());
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                Field other;
                try {
                    other = app.getField(field.getName());
                } catch (NoSuchFieldException e) {
                    continue;
                }
                String name = type.getSimpleName() + "." + field.getName();
                // A field whose type differs between the two classes, or is neither int nor int[],
                // falls through both branches and is not compared.
                if (field.getType() == int.class && other.getType() == int.class) {
                    assertEquals(name, field.getInt(null), other.getInt(null));
                } else if (field.getType() == int[].class && other.getType() == int[].class) {
                    assertArrayEquals(name, (int[]) field.get(null), (int[]) other.get(null));
                }
            }
        }
    }
}
