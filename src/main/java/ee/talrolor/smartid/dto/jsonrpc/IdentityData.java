/*
 * Carries a person's surname, given name and personal identifier, and counts the record as
 * complete only when the identifier is itself valid.
 */
package ee.talrolor.smartid.dto.jsonrpc;

import android.text.TextUtils;

import java.io.Serializable;

public class IdentityData implements Serializable {
    private static final long serialVersionUID = 4638977505348409528L;


    private PersonalIdentifier id;
    private String surname;
    private String givenName;

    public String getGivenName() {
        return givenName;
    }

    public PersonalIdentifier getId() {
        return id;
    }

    public String getSurname() {
        return surname;
    }

    public boolean isValid() {
        // The null check on id comes before id.isValid() so that && stops early, and no
        // NullPointerException is thrown when the identifier is missing.
        return !TextUtils.isEmpty(surname) && !TextUtils.isEmpty(givenName) && id != null && id.isValid();
    }

    public String toString() {
        return "IdentityData{"
                + "id=" + id +
                ", surname='" + surname + '\'' +
                ", givenName='" + givenName + '\'' +
                '}';
    }
}
