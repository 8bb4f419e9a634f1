/*
 * Immutable-looking holder that wraps one device-properties object for serialization, with a copy
 * constructor and a string form that embeds the device's own toString.
 */
package ee.talrolor.smartid.dto.jsonrpc;

import java.io.Serializable;

public class ServiceProperties implements Serializable {

  private static final long serialVersionUID = 7500659072721797928L;

  private ServiceDeviceProperties device;

  public ServiceProperties(final ServiceDeviceProperties device) {
    this.device = device;
  }

  public ServiceDeviceProperties getDevice() {
    return this.device;
  }

  @Override
  public String toString() {
    return "ServiceProperties{"
        + "device=" + this.device
        + '}';
  }

  /**
   * Copies only the reference, so the new instance and `other` share the same device object.
   */
  public ServiceProperties(final ServiceProperties other) {
    this.device = other.device;
  }
}
