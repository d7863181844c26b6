package com.google.api.services.assetsEndpoint.model;

/**
 * Model definition for Doodle.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the assetsendpoint server.
 * </p>
 *
 */
public final class Doodle extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String assetMD5;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  @com.google.api.client.json.JsonString
  private Long assetSize;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String assetUrl;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String enableWifiText;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  @com.google.api.client.json.JsonString
  private Long id;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String name;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String title;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean unmeteredOnly;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  @com.google.api.client.json.JsonString
  private Long unpackedAssetSize;

  /**
   * @return value or {@code null} for none
   */
  public String getAssetMD5() {
    // Kept as the server sent it. Nothing in this class checks its length or format.
    return assetMD5;
  }

  /**
   * @param assetMD5 assetMD5 or {@code null} for none
   */
  public Doodle setAssetMD5(String assetMD5) {
    this.assetMD5 = assetMD5;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getAssetSize() {
    // assetSize is @JsonString: 1048576 travels as "1048576" and parses back to a Long.
    return assetSize;
  }

  /**
   * @param assetSize assetSize or {@code null} for none
   */
  public Doodle setAssetSize(Long assetSize) {
    this.assetSize = assetSize;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getAssetUrl() {
    return assetUrl;
  }

  /**
   * @param assetUrl assetUrl or {@code null} for none
   */
  public Doodle setAssetUrl(String assetUrl) {
    this.assetUrl = assetUrl;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getEnableWifiText() {
    return enableWifiText;
  }

  /**
   * @param enableWifiText enableWifiText or {@code null} for none
   */
  public Doodle setEnableWifiText(String enableWifiText) {
    this.enableWifiText = enableWifiText;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getId() {
    // id is @JsonString as well, so it is quoted on the wire like assetSize.
    return id;
  }

  /**
   * @param id id or {@code null} for none
   */
  public Doodle setId(Long id) {
    this.id = id;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getName() {
    return name;
  }

  /**
   * @param name name or {@code null} for none
   */
  public Doodle setName(String name) {
    this.name = name;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getTitle() {
    return title;
  }

  /**
   * @param title title or {@code null} for none
   */
  public Doodle setTitle(String title) {
    this.title = title;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getUnmeteredOnly() {
    // Null (key absent) and false are distinct. A caller reading this must handle null before
    // unboxing.
    return unmeteredOnly;
  }

  /**
   * @param unmeteredOnly unmeteredOnly or {@code null} for none
   */
  public Doodle setUnmeteredOnly(Boolean unmeteredOnly) {
    this.unmeteredOnly = unmeteredOnly;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getUnpackedAssetSize() {
    // Also @JsonString. Nothing here relates it to assetSize or checks that either is
    // non-negative.
    return unpackedAssetSize;
  }

  /**
   * @param unpackedAssetSize unpackedAssetSize or {@code null} for none
   */
  public Doodle setUnpackedAssetSize(Long unpackedAssetSize) {
    this.unpackedAssetSize = unpackedAssetSize;
    return this;
  }

  @Override
  public Doodle set(String fieldName, Object value) {
    // An unknown field name is kept as an extra JSON key rather than rejected.
    return (Doodle) super.set(fieldName, value);
  }

  @Override
  public Doodle clone() {
    // The cast always holds because super.clone() returns a Doodle.
    return (Doodle) super.clone();
  }

}
