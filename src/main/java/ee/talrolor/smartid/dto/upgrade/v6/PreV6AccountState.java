/*
 * Adds nothing to MDv2AccountState except a distinct type, which V6AccountState.fromPreV6 takes as
 * its input when it converts old stored states.
 */
package ee.talrolor.smartid.dto.upgrade.v6;

import ee.talrolor.smartid.dto.upgrade.v5.MDv2AccountState;

/**
 * An account state as stored before version 6: the MDv2 layout, whose identity data holds a
 * government id instead of a personal identifier. Only read from storage by the V6 upgrade.
 */
public class PreV6AccountState extends MDv2AccountState {

  private static final long serialVersionUID = 4233767825393649957L;

  public PreV6AccountState(final String accountUUID, final String registrationState, final String initiationType) {
    super(accountUUID, registrationState, initiationType);
  }
}
