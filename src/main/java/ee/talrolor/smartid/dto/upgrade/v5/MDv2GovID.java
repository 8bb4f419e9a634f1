/*
 * Read-only holder for a government identifier restored from stored data;
 * V6AccountState.toIdentityData turns it into a personal identifier.
 */
package ee.talrolor.smartid.dto.upgrade.v5;

import java.io.Serializable;

/**
 * The government identifier of stored MDv2 identity data (storage before the personal identifiers
 * of version 6): the identifier type (such as "PNO"), the issuing country and the value.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MDv2GovID implements Serializable {

  private static final long serialVersionUID = 6872259946883776153L;

  // Values come only from deserialization of stored data.
  private String type;
  // Together with type and value this forms the semantics id; for example, PNO, EE and 1 give
  // PNOEE-1.
  private String country;
  private String value;

  public String getCountry() {
    return country;
  }

  public String getType() {
    return type;
  }

  public String getValue() {
    return value;
  }
}
