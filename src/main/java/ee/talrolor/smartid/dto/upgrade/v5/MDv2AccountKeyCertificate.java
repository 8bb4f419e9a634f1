/*
 * Read-only serializable view of a key certificate: validity bounds, subject, type and value, with
 * the subject held as raw JSON and handed out as its serialized text.
 */
package ee.talrolor.smartid.dto.upgrade.v5;

import ee.talrolor.smartid.tse.dto.RawJson;

import java.io.Serializable;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MDv2AccountKeyCertificate implements Serializable {

  private static final long serialVersionUID = -8385523086015452278L;

  // The two type values exposed to callers; getType returns the stored string unchanged, so
  // nothing here limits it to these.
  public static final String CERTIFICATE_TYPE_ADVANCED = "ADVANCED";
  public static final String CERTIFICATE_TYPE_QUALIFIED = "QUALIFIED";

  private String validSince;
  private String validUntil;
  private RawJson subject;
  private String type;
  private String value;

  // Returns null when no subject was stored, otherwise the RawJson's serialized form.
  public String getSubject() {
    if (subject == null) {
      return null;
    }
    else {
      return subject.getSerialized();
    }
  }

  public String getType() {
    return type;
  }

  public String getValidSince() {
    return validSince;
  }

  public String getValidUntil() {
    return validUntil;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return "AccountKeyCertificate{" +
        "validSince='" + validSince + '\'' +
        ", validUntil='" + validUntil + '\'' +
        ", subject=" + subject +
        ", type='" + type + '\'' +
        ", value='" + value + '\'' +
        '}';
  }
}
