package de.eq3.cbcs.util.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a setting that may also stand in a properties file of its own, named by another setting.
 */
public class ServicePropertyHelper {

    private ServicePropertyHelper() {
    }

    /**
     * @return the setting key; else, when the setting fileKey names a properties file, that file's key; else
     * defaultValue
     */
    public static String get(String key, String fileKey, String defaultValue) throws IOException {
        String value = ServiceProperties.get(key, null);
        // A value in the main settings wins over the file.
        if (value != null) {
            return value;
        }
        String fileName = ServiceProperties.get(fileKey, null);
        // A missing path, or one that is not a file, gives the default. An unreadable existing
        // file throws IOException, and the file is read again on every call.
        if (fileName != null && new File(fileName).isFile()) {
            Properties fileProperties = new Properties();
            try (InputStream in = new FileInputStream(fileName)) {
                fileProperties.load(in);
            }
            return fileProperties.getProperty(key, defaultValue);
        }
        return defaultValue;
    }
}
