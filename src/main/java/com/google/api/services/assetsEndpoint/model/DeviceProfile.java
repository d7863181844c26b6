package com.google.api.services.assetsEndpoint.model;

import java.util.List;

/**
 * Model definition for DeviceProfile.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the assetsendpoint server.
 * </p>
 *
 */
public final class DeviceProfile extends com.google.api.client.json.GenericJson {

  /**
   * Version code of the app.
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer apkVersionCode;

  /**
   * Bucket the user has been put into.
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String bucket;

  /**
   * Network carrier.
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String carrier;

  /**
   * Episodes completed.
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private List<String> completedEpisodes;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String deviceUniqueId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String environment;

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
  @com.google.api.client.json.JsonString
  private Long lastUpdated;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String phoneModel;

  /**
   * Whether the profile may be saved.
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean profileSaveAllowed;

  /**
   * Segment the profile belongs to.
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer segmentNumber;

  /**
   * Episodes started but not completed.
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private List<String> startedEpisodes;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String timezone;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String userUniqueId;

  /**
   * @return value or {@code null} for none
   */
  public Integer getApkVersionCode() {
    // Null means the key is left out of the JSON entirely, not sent as 0.
    return apkVersionCode;
  }

  /**
   * Version code of the app.
   * @param apkVersionCode apkVersionCode or {@code null} for none
   */
  public DeviceProfile setApkVersionCode(Integer apkVersionCode) {
    this.apkVersionCode = apkVersionCode;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getBucket() {
    return bucket;
  }

  /**
   * Bucket the user has been put into.
   * @param bucket bucket or {@code null} for none
   */
  public DeviceProfile setBucket(String bucket) {
    this.bucket = bucket;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getCarrier() {
    return carrier;
  }

  /**
   * Network carrier.
   * @param carrier carrier or {@code null} for none
   */
  public DeviceProfile setCarrier(String carrier) {
    this.carrier = carrier;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<String> getCompletedEpisodes() {
    // Returns the stored list itself, so changes made through it alter what the profile sends.
    return completedEpisodes;
  }

  /**
   * Episodes completed.
   * @param completedEpisodes completedEpisodes or {@code null} for none
   */
  public DeviceProfile setCompletedEpisodes(List<String> completedEpisodes) {
    // The list is stored as passed, with no copy. Changes the caller makes to it later still show
    // up in the request body.
    this.completedEpisodes = completedEpisodes;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDeviceUniqueId() {
    return deviceUniqueId;
  }

  /**
   * @param deviceUniqueId deviceUniqueId or {@code null} for none
   */
  public DeviceProfile setDeviceUniqueId(String deviceUniqueId) {
    this.deviceUniqueId = deviceUniqueId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getEnvironment() {
    return environment;
  }

  /**
   * @param environment environment or {@code null} for none
   */
  public DeviceProfile setEnvironment(String environment) {
    this.environment = environment;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getId() {
    // id is marked @JsonString, so it is written and read as a JSON string. For example,
    // setId(42L) is sent as "id": "42". This keeps values above 2^53 exact for parsers that hold
    // numbers as doubles.
    return id;
  }

  /**
   * @param id id or {@code null} for none
   */
  public DeviceProfile setId(Long id) {
    // Must stay a Long for @JsonString to apply. A quoted number from the server parses back into
    // it.
    this.id = id;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getLastUpdated() {
    return lastUpdated;
  }

  /**
   * @param lastUpdated lastUpdated or {@code null} for none
   */
  public DeviceProfile setLastUpdated(Long lastUpdated) {
    // Also @JsonString: lastUpdated travels as a quoted number, like id.
    this.lastUpdated = lastUpdated;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPhoneModel() {
    return phoneModel;
  }

  /**
   * @param phoneModel phoneModel or {@code null} for none
   */
  public DeviceProfile setPhoneModel(String phoneModel) {
    this.phoneModel = phoneModel;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getProfileSaveAllowed() {
    return profileSaveAllowed;
  }

  /**
   * Whether the profile may be saved.
   * @param profileSaveAllowed profileSaveAllowed or {@code null} for none
   */
  public DeviceProfile setProfileSaveAllowed(Boolean profileSaveAllowed) {
    // Null and false differ here: null omits the key, while false sends it explicitly.
    this.profileSaveAllowed = profileSaveAllowed;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getSegmentNumber() {
    return segmentNumber;
  }

  /**
   * Segment the profile belongs to.
   * @param segmentNumber segmentNumber or {@code null} for none
   */
  public DeviceProfile setSegmentNumber(Integer segmentNumber) {
    this.segmentNumber = segmentNumber;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<String> getStartedEpisodes() {
    return startedEpisodes;
  }

  /**
   * Episodes started but not completed.
   * @param startedEpisodes startedEpisodes or {@code null} for none
   */
  public DeviceProfile setStartedEpisodes(List<String> startedEpisodes) {
    // Stored without a copy, like completedEpisodes. Null omits the key, and an empty list sends
    // [].
    this.startedEpisodes = startedEpisodes;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getTimezone() {
    return timezone;
  }

  /**
   * @param timezone timezone or {@code null} for none
   */
  public DeviceProfile setTimezone(String timezone) {
    this.timezone = timezone;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getUserUniqueId() {
    return userUniqueId;
  }

  /**
   * @param userUniqueId userUniqueId or {@code null} for none
   */
  public DeviceProfile setUserUniqueId(String userUniqueId) {
    this.userUniqueId = userUniqueId;
    return this;
  }

  @Override
  public DeviceProfile set(String fieldName, Object value) {
    // A declared @Key name sets that field. An unknown name is kept as an extra key and serialized
    // with the rest.
    return (DeviceProfile) super.set(fieldName, value);
  }

  @Override
  public DeviceProfile clone() {
    // The cast always holds because super.clone() returns an object of this same class.
    return (DeviceProfile) super.clone();
  }

}
