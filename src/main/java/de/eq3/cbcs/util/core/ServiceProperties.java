/*
 * Holds the settings in one static Properties object that load replaces as a whole. Every getter
 * reads the current object, so a later load is seen only by later calls.
 */
package de.eq3.cbcs.util.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The settings of the program, loaded from a properties file at start. A pattern such as "Adapter.{0}.Type" names
 * an indexed setting.
 */
public class ServiceProperties {

    /**
     * Volatile so that a replacement made by load is seen by other threads.
     */
    private static volatile Properties properties = new Properties();

    private ServiceProperties() {
    }

    public static void load(String path) throws IOException {
        Properties loaded = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            loaded.load(in);
        }
        // The file is read into a new object first, so a read error leaves the old settings in
        // place.
        load(loaded);
    }

    public static void load(Properties newProperties) {
        properties = newProperties;
    }

    public static String get(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public static String get(String pattern, int index) {
        // The index goes in as a string so MessageFormat adds no digit grouping:
        // "Adapter.{0}.Type" with 1000 gives "Adapter.1000.Type", not "Adapter.1,000.Type".
        return properties.getProperty(MessageFormat.format(pattern, String.valueOf(index)));
    }

    public static String get(String pattern, int index, String defaultValue) {
        String value = get(pattern, index);
        return value == null ? defaultValue : value;
    }

    public static int getInt(String key, int defaultValue) {
        String value = properties.getProperty(key);
        // Surrounding whitespace is ignored; a value that is not a number throws
        // NumberFormatException instead of giving the default.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static boolean getBool(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static boolean has(String pattern, int index) {
        return get(pattern, index) != null;
    }
}
