/*
 * Reads a properties file and copies its values into public static fields through reflection,
 * matching each key to a field name. The annotation marks which fields may be set, and any other
 * field with a matching key is skipped.
 */
package com.sydalor.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Sets the subclass's public static @ConfField fields from a properties file, each by its field
 * name. Fields the file does not name keep their values.
 */
public class ConfigBase {

    /**
     * RUNTIME retention is required so that isAnnotationPresent in init can see the mark.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ConfField {
    }

    public void init(String confFile) throws IOException {
        Properties props = new Properties();
        try (Reader reader = new FileReader(confFile)) {
            props.load(reader);
        }
        // getFields covers the public fields of the runtime class and its supertypes. Passing null
        // as the target requires those fields to be static.
        for (Field field : getClass().getFields()) {
            String value = props.getProperty(field.getName());
            if (value == null || !field.isAnnotationPresent(ConfField.class)) {
                continue;
            }
            try {
                if (field.getType() == int.class) {
                    // Values are trimmed, so " 42 " gives 42. A non-numeric value throws
                    // NumberFormatException out of init.
                    field.setInt(null, Integer.parseInt(value.trim()));
                } else if (field.getType() == long.class) {
                    field.setLong(null, Long.parseLong(value.trim()));
                } else {
                    field.set(null, value.trim());
                }
            } catch (IllegalAccessException e) {
                throw new IOException("Cannot set config field " + field.getName(), e);
            }
        }
    }
}
