package com.google.api.services.assetsEndpoint;

/**
 * Service definition for AssetsEndpoint (v1).
 *
 * <p>
 * This service uses {@link AssetsEndpointRequestInitializer} to initialize global parameters via its
 * {@link Builder}.
 * </p>
 */
public class AssetsEndpoint extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  // Requires google-api-client 1.x with a minor version of at least 15.
  static {
    // Runs once when the class loads, so a mismatched client library fails here with an
    // IllegalStateException rather than at the first request. The major version must be exactly 1,
    // so a 2.x library fails too. GoogleUtils.VERSION fills the %s in the message.
    com.google.api.client.util.Preconditions.checkState(
        com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION == 1 &&
        com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.15.0-rc of the " +
        "" +
        " library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://assets-service.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "assetsEndpoint/v1/";

  /**
   * The default encoded base URL of the service.
   */
  public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;

  /**
   * Constructor.
   *
   * <p>
   * Use {@link Builder} if you need to specify any of the optional parameters.
   * </p>
   *
   * @param transport HTTP transport, which should normally be:
   *        <ul>
   *        <li>Google App Engine:
   *        {@code com.google.api.client.extensions.appengine.http.UrlFetchTransport}</li>
   *        <li>Android: {@code newCompatibleTransport} from
   *        {@code com.google.api.client.extensions.android.http.AndroidHttp}</li>
   *        <li>Java: {@link com.google.api.client.googleapis.javanet.GoogleNetHttpTransport#newTrustedTransport()}
   *        </li>
   *        </ul>
   * @param jsonFactory JSON factory, which may be:
   *        <ul>
   *        <li>Jackson: {@code com.google.api.client.json.jackson2.JacksonFactory}</li>
   *        <li>Google GSON: {@code com.google.api.client.json.gson.GsonFactory}</li>
   *        <li>Android Honeycomb or higher:
   *        {@code com.google.api.client.extensions.android.json.AndroidJsonFactory}</li>
   *        </ul>
   * @param httpRequestInitializer HTTP request initializer or {@code null} for none
   */
  public AssetsEndpoint(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
      com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
    // Routes through Builder so both ways of constructing the client get the same default root
    // URL, service path and JSON settings.
    this(new Builder(transport, jsonFactory, httpRequestInitializer));
  }

  /**
   * @param builder builder
   */
  AssetsEndpoint(Builder builder) {
    // Package-private: only the public constructor and Builder.build reach it, so every instance
    // comes from a fully set Builder.
    super(builder);
  }

  /**
   * Adds nothing yet. Any override placed here must keep the super call, because that call applies
   * the GoogleClientRequestInitializer set on the Builder.
   */
  @Override
  protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * Returns the collection of methods of the assetsendpoint server.
   *
   * @return the collection
   */
  public AssetsEndpointOperations assetsEndpoint() {
    // Returns a new object on each call. It is an inner class, so every request it makes is bound
    // to this client and its base URL.
    return new AssetsEndpointOperations();
  }

  /**
   * The "assetsEndpoint" collection of methods.
   */
  public class AssetsEndpointOperations {

    /**
     * Create a request for the method "operations.getAssetsAuth".
     *
     * This request holds the parameters needed by the assetsendpoint server.  After setting any optional
     * parameters, call the {@link GetAssetsAuth#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.google.api.services.assetsEndpoint.model.DeviceProfile}
     * @return the request
     */
    public GetAssetsAuth getAssetsAuth(com.google.api.services.assetsEndpoint.model.DeviceProfile content) throws java.io.IOException {
      // Initialize must run straight after construction. The client-level initializer then sets
      // its values first, and any setter the caller uses afterwards overrides them.
      GetAssetsAuth result = new GetAssetsAuth(content);
      initialize(result);
      return result;
    }

    /**
     * POSTs a DeviceProfile as the JSON body and parses the reply into a DoodleManifest.
     */
    public class GetAssetsAuth extends AssetsEndpointRequest<com.google.api.services.assetsEndpoint.model.DoodleManifest> {

      private static final String REST_PATH = "getAssetAuth";

      /**
       * Create a request for the method "operations.getAssetsAuth".
       *
       * This request holds the parameters needed by the assetsendpoint server.  After setting any optional
       * parameters, call the {@link GetAssetsAuth#execute()} method to invoke the remote operation. <p>
       * {@link AssetsEndpoint#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.google.api.services.assetsEndpoint.model.DeviceProfile}
       */
      protected GetAssetsAuth(com.google.api.services.assetsEndpoint.model.DeviceProfile content) {
        // AssetsEndpoint.this ties the request to the enclosing client. The response class tells
        // the parser which type to build.
        super(AssetsEndpoint.this, "POST", REST_PATH, content, com.google.api.services.assetsEndpoint.model.DoodleManifest.class);
      }

      /**
       * These overrides only narrow the return type so chained setters keep GetAssetsAuth. The
       * cast always holds because the parent setters return this.
       */
      @Override
      public GetAssetsAuth setAlt(java.lang.String alt) {
        return (GetAssetsAuth) super.setAlt(alt);
      }

      @Override
      public GetAssetsAuth setFields(java.lang.String fields) {
        return (GetAssetsAuth) super.setFields(fields);
      }

      @Override
      public GetAssetsAuth setKey(java.lang.String key) {
        return (GetAssetsAuth) super.setKey(key);
      }

      @Override
      public GetAssetsAuth setOauthToken(java.lang.String oauthToken) {
        return (GetAssetsAuth) super.setOauthToken(oauthToken);
      }

      @Override
      public GetAssetsAuth setPrettyPrint(java.lang.Boolean prettyPrint) {
        return (GetAssetsAuth) super.setPrettyPrint(prettyPrint);
      }

      @Override
      public GetAssetsAuth setQuotaUser(java.lang.String quotaUser) {
        return (GetAssetsAuth) super.setQuotaUser(quotaUser);
      }

      @Override
      public GetAssetsAuth setUserIp(java.lang.String userIp) {
        return (GetAssetsAuth) super.setUserIp(userIp);
      }

      @Override
      public GetAssetsAuth set(String parameterName, Object value) {
        return (GetAssetsAuth) super.set(parameterName, value);
      }

    }
    /**
     * Create a request for the method "operations.getAssetsNoAuth".
     *
     * This request holds the parameters needed by the assetsendpoint server.  After setting any optional
     * parameters, call the {@link GetAssetsNoAuth#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.google.api.services.assetsEndpoint.model.DeviceProfile}
     * @return the request
     */
    public GetAssetsNoAuth getAssetsNoAuth(com.google.api.services.assetsEndpoint.model.DeviceProfile content) throws java.io.IOException {
      GetAssetsNoAuth result = new GetAssetsNoAuth(content);
      initialize(result);
      return result;
    }

    public class GetAssetsNoAuth extends AssetsEndpointRequest<com.google.api.services.assetsEndpoint.model.DoodleManifest> {

      /**
       * Singular path again. With the defaults this resolves to
       * .../assetsEndpoint/v1/getAssetNoAuth.
       */
      private static final String REST_PATH = "getAssetNoAuth";

      /**
       * Create a request for the method "operations.getAssetsNoAuth".
       *
       * This request holds the parameters needed by the assetsendpoint server.  After setting any optional
       * parameters, call the {@link GetAssetsNoAuth#execute()} method to invoke the remote operation. <p>
       * {@link AssetsEndpoint#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.google.api.services.assetsEndpoint.model.DeviceProfile}
       */
      protected GetAssetsNoAuth(com.google.api.services.assetsEndpoint.model.DeviceProfile content) {
        // Same body and response types as GetAssetsAuth; only the path differs.
        super(AssetsEndpoint.this, "POST", REST_PATH, content, com.google.api.services.assetsEndpoint.model.DoodleManifest.class);
      }

      /**
       * Return-type narrowing only, as in GetAssetsAuth. The cast always holds.
       */
      @Override
      public GetAssetsNoAuth setAlt(java.lang.String alt) {
        return (GetAssetsNoAuth) super.setAlt(alt);
      }

      @Override
      public GetAssetsNoAuth setFields(java.lang.String fields) {
        return (GetAssetsNoAuth) super.setFields(fields);
      }

      @Override
      public GetAssetsNoAuth setKey(java.lang.String key) {
        return (GetAssetsNoAuth) super.setKey(key);
      }

      @Override
      public GetAssetsNoAuth setOauthToken(java.lang.String oauthToken) {
        return (GetAssetsNoAuth) super.setOauthToken(oauthToken);
      }

      @Override
      public GetAssetsNoAuth setPrettyPrint(java.lang.Boolean prettyPrint) {
        return (GetAssetsNoAuth) super.setPrettyPrint(prettyPrint);
      }

      @Override
      public GetAssetsNoAuth setQuotaUser(java.lang.String quotaUser) {
        return (GetAssetsNoAuth) super.setQuotaUser(quotaUser);
      }

      @Override
      public GetAssetsNoAuth setUserIp(java.lang.String userIp) {
        return (GetAssetsNoAuth) super.setUserIp(userIp);
      }

      @Override
      public GetAssetsNoAuth set(String parameterName, Object value) {
        return (GetAssetsNoAuth) super.set(parameterName, value);
      }

    }

  }

  /**
   * Builder for {@link AssetsEndpoint}.
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport, which should normally be:
     *        <ul>
     *        <li>Google App Engine:
     *        {@code com.google.api.client.extensions.appengine.http.UrlFetchTransport}</li>
     *        <li>Android: {@code newCompatibleTransport} from
     *        {@code com.google.api.client.extensions.android.http.AndroidHttp}</li>
     *        <li>Java: {@link com.google.api.client.googleapis.javanet.GoogleNetHttpTransport#newTrustedTransport()}
     *        </li>
     *        </ul>
     * @param jsonFactory JSON factory, which may be:
     *        <ul>
     *        <li>Jackson: {@code com.google.api.client.json.jackson2.JacksonFactory}</li>
     *        <li>Google GSON: {@code com.google.api.client.json.gson.GsonFactory}</li>
     *        <li>Android Honeycomb or higher:
     *        {@code com.google.api.client.extensions.android.json.AndroidJsonFactory}</li>
     *        </ul>
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      // The trailing false turns off the library's legacy "data" wrapper, so JSON is sent and
      // parsed as bare objects. Flipping it would wrap every body and break parsing of replies
      // that are not wrapped. The base URL is root URL + service path.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
    }

    /** Builds a new instance of {@link AssetsEndpoint}. */
    @Override
    public AssetsEndpoint build() {
      // Reads the builder's settings at this moment. Setters called on the builder after build()
      // do not reach the returned client.
      return new AssetsEndpoint(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // Changes the host for every request. The service path is still appended, so a replacement
      // root should keep the same trailing-slash form as DEFAULT_ROOT_URL.
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setHttpRequestInitializer(com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
      return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
    }

    @Override
    public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
      return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    /**
     * Covers both pattern checks and required-parameter checks at once.
     */
    @Override
    public Builder setSuppressAllChecks(boolean suppressAllChecks) {
      return (Builder) super.setSuppressAllChecks(suppressAllChecks);
    }

    /**
     * Set the {@link AssetsEndpointRequestInitializer}.
     */
    public Builder setAssetsEndpointRequestInitializer(
        AssetsEndpointRequestInitializer assetsendpointRequestInitializer) {
      // Stores into the same slot as setGoogleClientRequestInitializer, so whichever of the two is
      // called last wins.
      return (Builder) super.setGoogleClientRequestInitializer(assetsendpointRequestInitializer);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
}
