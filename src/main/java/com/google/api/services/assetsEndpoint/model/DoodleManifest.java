package com.google.api.services.assetsEndpoint.model;

/**
 * Model definition for DoodleManifest.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the assetsendpoint server.
 * </p>
 *
 */
public final class DoodleManifest extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<Doodle> assets;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<Doodle> getAssets() {
    // Null when the reply had no assets key. A JSON null entry in the list appears as the shared
    // null Doodle, so test entries with Data.isNull rather than == null.
    return assets;
  }

  /**
   * @param assets assets or {@code null} for none
   */
  public DoodleManifest setAssets(java.util.List<Doodle> assets) {
    // Stored as passed, with no copy.
    this.assets = assets;
    return this;
  }

  @Override
  public DoodleManifest set(String fieldName, Object value) {
    return (DoodleManifest) super.set(fieldName, value);
  }

  @Override
  public DoodleManifest clone() {
    return (DoodleManifest) super.clone();
  }

  static {
    // Creates the cached null instance of Doodle
    com.google.api.client.util.Data.nullOf(Doodle.class);
  }

}
