package com.motorola.avatar.cloud.client;

import com.google.api.client.googleapis.services.AbstractGoogleClient;
import com.motorola.avatar.util.SystemSettings;

public class CloudEndpointUtils {

    /**
     * System property that points the endpoint at another root URL, e.g. a development server.
     */
    public static final String ROOT_URL_PROPERTY = "debug.avatar.endpoint";

    /**
     * Keeps the builder's default root URL unless the property gives one.
     */
    public static <B extends AbstractGoogleClient.Builder> B updateBuilder(B builder) {
        String rootUrl = SystemSettings.getProperty(ROOT_URL_PROPERTY, null);
        if (rootUrl != null) {
            builder.setRootUrl(rootUrl);
        }
        return builder;
    }
}
