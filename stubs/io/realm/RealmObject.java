// Stand-in for Realm's RealmObject (Realm is served only as Android native code): the base class of
// stored objects. The in-memory store keeps copies of them, made field by field.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class RealmObject {
    /** A copy of this object, so that what is stored and what callers hold stay apart. */
    RealmObject copy() {
        try {
            RealmObject copy = getClass().getDeclaredConstructor().newInstance();
            for (Class<?> type = getClass(); type != RealmObject.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(copy, field.get(this));
                    }
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of the named field, or of the field marked with annotation when name is null. */
    Object value(String name, Class<? extends java.lang.annotation.Annotation> annotation) {
        for (Class<?> type = getClass(); type != RealmObject.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (name != null ? field.getName().equals(name) : field.isAnnotationPresent(annotation)) {
                    try {
                        field.setAccessible(true);
                        return field.get(this);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        if (name != null) {
            throw new IllegalArgumentException("No field " + name + " in " + getClass().getSimpleName());
        }
        return null;
    }
}
