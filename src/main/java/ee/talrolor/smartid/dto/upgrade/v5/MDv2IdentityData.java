/*
 * Mutable holder for a government ID, surname and given name, filled through setters and kept by
 * MDv2AccountState as identity data from registration.
 */
package ee.talrolor.smartid.dto.upgrade.v5;

import java.io.Serializable;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MDv2IdentityData implements Serializable {

  // Fixed so stored identity data still deserializes.
  private static final long serialVersionUID = 4638977505348409528L;

  private MDv2GovID govID;
  private String surname;
  private String givenName;

  public String getGivenName() {
    return givenName;
  }

  public MDv2GovID getGovID() {
    return govID;
  }

  public String getSurname() {
    return surname;
  }

  public void setGivenName(String givenName) {
    this.givenName = givenName;
  }

  public void setGovID(MDv2GovID govID) {
    this.govID = govID;
  }

  public void setSurname(String surname) {
    this.surname = surname;
  }

  @Override
  public String toString() {
    // Nests the government ID's own toString text.
    return "IdentityData{" +
        "govID=" + govID +
        ", surname='" + surname + '\'' +
        ", givenName='" + givenName + '\'' +
        '}';
  }
}
