/*
 * JSON data model for one device's client information: a device description, a registration ID and
 * a numeric timestamp. It extends GenericJson, so keys not declared here are kept when a response
 * is parsed and written back out, and the set and clone overrides only narrow the return type so
 * calls can be chained.
 */
package com.google.api.services.gcmEndpoint.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;

/**
 * Model definition for CloudMessageClientInfo.
 */
@SuppressWarnings("javadoc")
public final class CloudMessageClientInfo extends GenericJson {

  @com.google.api.client.util.Key
  private String deviceInformation;

  public String getDeviceInformation() {
    return deviceInformation;
  }

  public CloudMessageClientInfo setDeviceInformation(String deviceInformation) {
    this.deviceInformation = deviceInformation;
    return this;
  }

  @com.google.api.client.util.Key
  private String deviceRegistrationID;

  public String getDeviceRegistrationID() {
    return deviceRegistrationID;
  }

  public CloudMessageClientInfo setDeviceRegistrationID(String deviceRegistrationID) {
    this.deviceRegistrationID = deviceRegistrationID;
    return this;
  }

  /** Serialized as a JSON string. */
  @com.google.api.client.util.Key
  @JsonString
  private Long timestamp;

  public Long getTimestamp() {
    return timestamp;
  }

  /**
   * In JSON the value appears as a quoted number, so "1234" parses to 1234L and 1234L is written
   * back as "1234".
   */
  public CloudMessageClientInfo setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  @Override
  public CloudMessageClientInfo set(String fieldName, Object value) {
    return (CloudMessageClientInfo) super.set(fieldName, value);
  }

  @Override
  public CloudMessageClientInfo clone() {
    return (CloudMessageClientInfo) super.clone();
  }

}
