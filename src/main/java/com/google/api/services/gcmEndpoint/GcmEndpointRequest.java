/*
 * Base class for every request sent through a GcmEndpoint client: it passes the HTTP method, URI
 * template, body and response class to the Google JSON request machinery and adds the API's
 * standard optional query parameters. Each @Key field is picked up by the library's data mapping
 * and sent as a URL query parameter when set, and left out while null. The setters and the
 * overridden base setters return this request typed as GcmEndpointRequest<T>, so subclasses can
 * chain calls before executing.
 */
package com.google.api.services.gcmEndpoint;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;

public abstract class GcmEndpointRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  /**
   * Subclasses supply the HTTP method, the URI template, optional body content and the class the
   * JSON response is parsed into.
   */
  public GcmEndpointRequest(GcmEndpoint client, String method, String uriTemplate,
      Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  /** Data format for the response. */
  @com.google.api.client.util.Key
  private String alt;

  public String getAlt() {
    return alt;
  }

  public GcmEndpointRequest<T> setAlt(String alt) {
    this.alt = alt;
    return this;
  }

  /** Selector specifying which fields to include in a partial response. */
  @com.google.api.client.util.Key
  private String fields;

  public String getFields() {
    return fields;
  }

  public GcmEndpointRequest<T> setFields(String fields) {
    this.fields = fields;
    return this;
  }

  /** API key. */
  @com.google.api.client.util.Key
  private String key;

  public String getKey() {
    return key;
  }

  public GcmEndpointRequest<T> setKey(String key) {
    this.key = key;
    return this;
  }

  /** OAuth 2.0 token for the current user. */
  @com.google.api.client.util.Key("oauth_token")
  private String oauthToken;

  public String getOauthToken() {
    return oauthToken;
  }

  public GcmEndpointRequest<T> setOauthToken(String oauthToken) {
    this.oauthToken = oauthToken;
    return this;
  }

  /** Returns response with indentations and line breaks. */
  @com.google.api.client.util.Key
  private Boolean prettyPrint;

  public Boolean getPrettyPrint() {
    return prettyPrint;
  }

  public GcmEndpointRequest<T> setPrettyPrint(Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  /** Available to use for quota purposes for server-side applications. */
  @com.google.api.client.util.Key
  private String quotaUser;

  public String getQuotaUser() {
    return quotaUser;
  }

  public GcmEndpointRequest<T> setQuotaUser(String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  /** IP address of the site where the request originates. */
  @com.google.api.client.util.Key
  private String userIp;

  public String getUserIp() {
    return userIp;
  }

  public GcmEndpointRequest<T> setUserIp(String userIp) {
    this.userIp = userIp;
    return this;
  }

  @Override
  public final GcmEndpoint getAbstractGoogleClient() {
    // The cast holds because the constructor only accepts a GcmEndpoint, which the base class
    // stores as its client.
    return (GcmEndpoint) super.getAbstractGoogleClient();
  }

  @Override
  public GcmEndpointRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    // This override and the two below only narrow the return type, so chained calls keep the
    // GcmEndpointRequest type.
    return (GcmEndpointRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public GcmEndpointRequest<T> setRequestHeaders(HttpHeaders headers) {
    return (GcmEndpointRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public GcmEndpointRequest<T> set(String parameterName, Object value) {
    return (GcmEndpointRequest<T>) super.set(parameterName, value);
  }
}
