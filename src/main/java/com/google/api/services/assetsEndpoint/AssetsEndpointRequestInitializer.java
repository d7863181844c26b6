package com.google.api.services.assetsEndpoint;

/**
 * Initializes the global parameters of every AssetsEndpoint request; none are set by default.
 */
public class AssetsEndpointRequestInitializer extends com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer {
}
