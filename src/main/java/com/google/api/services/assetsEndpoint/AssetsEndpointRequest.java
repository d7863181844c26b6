package com.google.api.services.assetsEndpoint;

/**
 * AssetsEndpointRequest
 *
 * @param <T> the type of response class
 */
public abstract class AssetsEndpointRequest<T> extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client Google client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL
   * @param content A POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass response class to parse into
   */
  public AssetsEndpointRequest(
      AssetsEndpoint client,
      String method,
      String uriTemplate,
      Object content,
      Class<T> responseClass) {
    // uriTemplate is resolved against the client's base URL. A null content sends no body.
    super(
        client,
        method,
        uriTemplate,
        content,
        responseClass);
  }

  /** Response format. */
  @com.google.api.client.util.Key
  private String alt;

  /** Selector specifying which fields to include in a partial response. */
  @com.google.api.client.util.Key
  private String fields;

  /** API key. */
  @com.google.api.client.util.Key
  private String key;

  /** OAuth 2.0 token. */
  @com.google.api.client.util.Key("oauth_token")
  private String oauthToken;

  /** Returns response with indentations and line breaks. */
  @com.google.api.client.util.Key
  private Boolean prettyPrint;

  /** User identifier for quota purposes. */
  @com.google.api.client.util.Key
  private String quotaUser;

  /** IP address of the site where the request originates. */
  @com.google.api.client.util.Key
  private String userIp;

  /** Response format.
   */
  public java.lang.String getAlt() {
    return alt;
  }

  /** Response format. */
  public AssetsEndpointRequest<T> setAlt(java.lang.String alt) {
    // Each @Key field here becomes a query parameter. Setting null leaves that parameter out of
    // the URL.
    this.alt = alt;
    return this;
  }

  /** Selector specifying which fields to include in a partial response.
   */
  public java.lang.String getFields() {
    return fields;
  }

  /** Selector specifying which fields to include in a partial response. */
  public AssetsEndpointRequest<T> setFields(java.lang.String fields) {
    this.fields = fields;
    return this;
  }

  /** API key.
   */
  public java.lang.String getKey() {
    return key;
  }

  /** API key. */
  public AssetsEndpointRequest<T> setKey(java.lang.String key) {
    this.key = key;
    return this;
  }

  /** OAuth 2.0 token.
   */
  public java.lang.String getOauthToken() {
    return oauthToken;
  }

  /** OAuth 2.0 token. */
  public AssetsEndpointRequest<T> setOauthToken(java.lang.String oauthToken) {
    // The field carries @Key("oauth_token"), so the token goes out under that name. Renaming the
    // Java field does not change it; editing the annotation does.
    this.oauthToken = oauthToken;
    return this;
  }

  /** Returns response with indentations and line breaks.
   */
  public java.lang.Boolean getPrettyPrint() {
    return prettyPrint;
  }

  /** Returns response with indentations and line breaks. */
  public AssetsEndpointRequest<T> setPrettyPrint(java.lang.Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  /** User identifier for quota purposes.
   */
  public java.lang.String getQuotaUser() {
    return quotaUser;
  }

  /** User identifier for quota purposes. */
  public AssetsEndpointRequest<T> setQuotaUser(java.lang.String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  /** IP address of the site where the request originates.
   */
  public java.lang.String getUserIp() {
    return userIp;
  }

  /** IP address of the site where the request originates. */
  public AssetsEndpointRequest<T> setUserIp(java.lang.String userIp) {
    this.userIp = userIp;
    return this;
  }

  @Override
  public final AssetsEndpoint getAbstractGoogleClient() {
    // The cast always holds because the constructor accepts only an AssetsEndpoint. It is final so
    // subclasses cannot widen the type.
    return (AssetsEndpoint) super.getAbstractGoogleClient();
  }

  @Override
  public AssetsEndpointRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (AssetsEndpointRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public AssetsEndpointRequest<T> setRequestHeaders(com.google.api.client.http.HttpHeaders headers) {
    return (AssetsEndpointRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public AssetsEndpointRequest<T> set(String parameterName, Object value) {
    // Names matching a @Key field set that field. Any other name is added as an extra query
    // parameter.
    return (AssetsEndpointRequest<T>) super.set(parameterName, value);
  }
}
