package com.motorola.avatar.util;

import com.motorola.avatar.Application;

public class SystemSettings {

    /**
     * A system property, or the default when it is unset or empty.
     */
    public static String getProperty(String key, String defaultValue) {
        String value = Application.getProperty(key);
        return value.isEmpty() ? defaultValue : value;
    }
}
