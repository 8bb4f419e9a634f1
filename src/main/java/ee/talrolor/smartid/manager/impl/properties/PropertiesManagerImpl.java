package ee.talrolor.smartid.manager.impl.properties;

import android.text.TextUtils;

import ee.talrolor.smartid.R;
import ee.talrolor.smartid.inter.ServiceAccess;
import ee.talrolor.smartid.manager.inter.properties.PropertiesManager;
import ee.talrolor.smartid.manager.inter.properties.PropertiesManagerDeviceAttestation;
import ee.talrolor.smartid.util.Log;
import ee.talrolor.smartid.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Implementation for the {@link PropertiesManager}.
 */
public final class PropertiesManagerImpl implements PropertiesManager, PropertiesManagerDeviceAttestation {

  private final ServiceAccess                           serviceAccess;
  private final PropertiesManagerDeviceAttestationImpl deviceAttestation;

  /**
   * These stay null until parseProperties has assigned them, and the getters then throw
   * NullPointerException. The two boolean flags default to false instead.
   */
  private String     accountRegistrationSZId;
  private String     accountUpgradeSZId;
  private Integer    defaultKeyLengthBits;
  private Integer    multiCodeVerificationFakeCodeCount;
  private Integer    multiCodeVerificationFakeCodeMinLevenshteinDistance;
  private boolean    allowCustomLoggingDestination;
  private boolean    allowHardwareKeyStoreTesting;

  private final Log log;

  /**
   * Constructor.
   *
   * @param serviceAccess the serviceAccess to the internal components.
   */
  public PropertiesManagerImpl(final ServiceAccess serviceAccess) {
    super();

    this.serviceAccess = serviceAccess;
    // The attestation part shares the same ServiceAccess. Every attestation getter and
    // parseDeviceAttestationProperties forward to it, so its state is held there and not in this
    // class.
    this.deviceAttestation = new PropertiesManagerDeviceAttestationImpl(serviceAccess);

    log = Log.getInstance(this);
  }

  @Override
  public String getPropAccountRegistrationSZId() {
    // This throws NullPointerException if parseProperties has not reached this field yet, rather
    // than returning null to the caller.
    return Objects.requireNonNull(accountRegistrationSZId);
  }

  @Override
  public String getPropAccountUpgradeSZId() {
    return Objects.requireNonNull(accountUpgradeSZId);
  }

  @Override
  public boolean getPropAllowCustomLoggingDestination() {
    return allowCustomLoggingDestination;
  }

  @Override
  public boolean getPropAllowHardwareKeyStoreTesting() {
    return allowHardwareKeyStoreTesting;
  }

  /**
   * Gets the default key length from the properties.
   *
   * @return the default key length in bits
   */
  @Override
  public Integer getPropDefaultKeyLengthBits() {
    // The int from the helper is boxed again here, and like that helper it throws
    // NullPointerException before the value has been parsed.
    return getDefaultKeyLengthBitsValue();
  }

  /**
   * Gets the number of fake codes that should be displayed along with the original real code.
   *
   * @return the number of fake verification codes that should be displayed in the multi-code
   *         selection dialog.
   */
  @Override
  public Integer getPropMultiCodeVerificationFakeCodeCount() {
    return getMultiCodeVerificationFakeCodeCountValue();
  }

  /**
   * Gets the minimum permitted Levenshtein distance for fake codes.
   *
   * @return The minimum permitted Levenshtein distance
   */
  @Override
  public Integer getPropMultiCodeVerificationFakeCodeMinLevenshteinDistance() {
    return getMultiCodeVerificationFakeCodeMinLevenshteinDistanceValue();
  }

  /**
   * Gets the service access for the components.
   *
   * @return the service access for the components.
   */
  public final ServiceAccess getServiceAccess() {
    return serviceAccess;
  }

  /**
   * 'Parses' the account registration SZ ID configuration value from the provided properties.
   *
   * @param properties the properties buffer to get the SZ ID from.
   *
   * @return the account registration SZ ID.
   *
   * @throws IOException if we fail to get the property or the parsed value is not valid.
   */
  public final String parsePropAccountRegistrationSZId(final Properties properties) throws IOException {
    String propAccountRegistrationSZId = properties.getProperty("accountRegistrationSZId");

    // Surrounding whitespace is removed, so a value made only of spaces counts as empty and is
    // rejected. The returned ID is the trimmed text.
    if (propAccountRegistrationSZId != null) {
      propAccountRegistrationSZId = propAccountRegistrationSZId.trim();
    }

    if (TextUtils.isEmpty(propAccountRegistrationSZId)) {
      throw new IOException(serviceAccess.getApplicationContext().getString(R.string.err_no_account_registration_sz_id,
                                                                            "accountRegistrationSZId",
                                                                            serviceAccess.getPropertySource().
                                                                                                           getPropertiesSourceName()));
    }

    return propAccountRegistrationSZId;
  }

  /**
   * 'Parses' the account upgrade SZ ID configuration value from the provided properties.
   *
   * @param properties the properties buffer to get the SZId from.
   *
   * @return the account upgrade SZ ID.
   *
   * @throws IOException if we fail to get the property or the parsed value is not valid.
   */
  public final String parsePropAccountUpgradeSZId(final Properties properties) throws IOException {
    String propAccountUpgradeSZId = properties.getProperty("accountUpgradeSZId");

    if (propAccountUpgradeSZId != null) {
      propAccountUpgradeSZId = propAccountUpgradeSZId.trim();
    }

    if (TextUtils.isEmpty(propAccountUpgradeSZId)) {
      throw new IOException(serviceAccess.getApplicationContext().getString(R.string.err_no_account_upgrade_sz_id,
                                                                            "accountUpgradeSZId",
                                                                            serviceAccess.getPropertySource().
                                                                                         getPropertiesSourceName()));
    }

    return propAccountUpgradeSZId;
  }

  /**
   * 'Parses' the allow custom logging destination configuration value from the provided properties. Should be "true"
   * or "false". Defaults to "false" if no value is specified.
   *
   * @param properties The properties buffer to get the property from.
   *
   * @return The allow custom logging destination.
   *
   * @throws IOException If we fail to get the property or the parsed value is not valid.
   */
  public final boolean parsePropAllowCustomLoggingDestination(final Properties properties) throws IOException {
    // This is declared outside the try so the catch block can put the raw value into the error
    // message. It is null there only if getProperty itself failed.
    String propAllowCustomLoggingDestination = null;

    try {
      propAllowCustomLoggingDestination = properties.getProperty("allowCustomLoggingDestination");

      // Only an absent key defaults to false. A key that is present but holds any other text must
      // pass the true/false check below.
      if (propAllowCustomLoggingDestination == null) {
        return false;
      }

      if (!Util.isBooleanTrueStringCaseInsensitive(propAllowCustomLoggingDestination) &&
              !Util.isBooleanFalseStringCaseInsensitive(propAllowCustomLoggingDestination)) {
        throw new IOException("Unknown value for allowCustomLoggingDestination: " + propAllowCustomLoggingDestination);
      }

      // Boolean.parseBoolean ignores case, so "TRUE" gives true, and any value that passed the
      // check but is not "true" gives false.
      return Boolean.parseBoolean(propAllowCustomLoggingDestination);
    }
    catch (final Throwable throwable) {
      throw new IOException(serviceAccess.getApplicationContext().getString(R.string.err_invalid_allow_custom_logging_destination_value,
                                                                            propAllowCustomLoggingDestination,
                                                                            "allowCustomLoggingDestination",
                                                                            serviceAccess.getPropertySource().
                                                                                         getPropertiesSourceName()),
                            throwable);
    }
  }

  /**
   * 'Parses' the allow hardware key store testing configuration value from the provided properties. Should be "true"
   * or "false". Defaults to "false" if no value is specified.
   *
   * @param properties The properties buffer to get the property from.
   *
   * @return The allow hardware key store testing.
   *
   * @throws IOException If we fail to get the property or the parsed value is not valid.
   */
  public final boolean parsePropAllowHardwareKeyStoreTesting(final Properties properties) throws IOException {
    String propAllowHardwareKeyStoreTesting = null;

    try {
      propAllowHardwareKeyStoreTesting = properties.getProperty("allowHardwareKeyStoreTesting");

      if (propAllowHardwareKeyStoreTesting == null) {
        return false;
      }

      if (!Util.isBooleanTrueStringCaseInsensitive(propAllowHardwareKeyStoreTesting) &&
              !Util.isBooleanFalseStringCaseInsensitive(propAllowHardwareKeyStoreTesting)) {
        throw new IOException("Unknown value for allowHardwareKeyStoreTesting: " + propAllowHardwareKeyStoreTesting);
      }

      return Boolean.parseBoolean(propAllowHardwareKeyStoreTesting);
    }
    catch (final Throwable throwable) {
      throw new IOException(serviceAccess.getApplicationContext().getString(R.string.err_invalid_allow_hardware_key_store_testing_value,
                                                                            propAllowHardwareKeyStoreTesting,
                                                                            "allowHardwareKeyStoreTesting",
                                                                            serviceAccess.getPropertySource().
                                                                                         getPropertiesSourceName()),
                            throwable);
    }
  }

  /**
   * Gets and parses the default key length config property.
   *
   * @param properties The properties buffer to get the property from.
   *
   * @return The default key length in bits
   *
   * @throws IOException If we fail to get the property or the value is not a positive number.
   */
  public final Integer parsePropDefaultKeyLengthBits(final Properties properties) throws IOException {
    final String propRawDefaultKeyLengthBits = properties.getProperty("defaultKeyLengthBits");

    // There is no default here, unlike the fake-code settings, so both a missing key and an empty
    // value are errors.
    if (TextUtils.isEmpty(propRawDefaultKeyLengthBits)) {
      throw new IOException(serviceAccess.getApplicationContext().getString(R.string.err_no_default_key_length,
                                                                            serviceAccess.getPropertySource().
                                                                                           getPropertiesSourceName()));
    }

    try {
      // Integer.parseInt does not trim, so " 2048" fails, and so does any number outside the int
      // range.
      int defaultKeyLengthBits = Integer.parseInt(propRawDefaultKeyLengthBits);

      if (defaultKeyLengthBits <= 0) {
        // Zero and negative values are routed into the same catch so they produce the same "not a
        // positive number" message as unparsable text.
        throw new NumberFormatException();
      }

      return defaultKeyLengthBits;
    }
    catch (final NumberFormatException e) {
      // Only the message is kept here, and the NumberFormatException is not attached as the cause.
      throw new IOException(serviceAccess.getApplicationContext().getString(R.string.err_default_key_length_not_a_positive_number,
                                                                            serviceAccess.getPropertySource().
                                                                                           getPropertiesSourceName()));
    }
  }

  /**
   * 'Parses' the {@link #multiCodeVerificationFakeCodeCount} configuration value from the provided
   * properties.
   *
   * <ul>
   *   <li>can be any value between {@link PropertiesManager#MINIMUM_MULTI_CODE_VERIFICATION_FAKE_CODE_COUNT} and
   *   {@link PropertiesManager#MAXIMUM_MULTI_CODE_VERIFICATION_FAKE_CODE_COUNT}
   *   <li>defaults to {@link PropertiesManager#DEFAULT_MULTI_CODE_VERIFICATION_FAKE_CODE_COUNT} if the property is not set
   * </ul>
   *
   * @param properties the properties buffer to get the value from.
   * @return           the {@link #multiCodeVerificationFakeCodeCount}
   * @throws           IOException if we fail to get the property or the parsed value is not valid.
   */
  public final Integer parsePropMultiCodeVerificationFakeCodeCounts(final Properties properties) throws IOException {
    // This starts as "" rather than null, so if getProperty throws, the error message shows an
    // empty value.
    String propRawMultiCodeVerificationFakeCodeCount = "";

    try {
      propRawMultiCodeVerificationFakeCodeCount = properties.getProperty("multiCodeVerificationFakeCodeCount");

      // A missing key falls back to the default, while a key that is present but empty is rejected
      // below.
      if (propRawMultiCodeVerificationFakeCodeCount == null) {
        return PropertiesManager.DEFAULT_MULTI_CODE_VERIFICATION_FAKE_CODE_COUNT;
      }

      if (TextUtils.isEmpty(propRawMultiCodeVerificationFakeCodeCount)) {
        throw new NumberFormatException();
      }

      final int propMultiCodeVerificationFakeCodeCount = Integer.parseInt(propRawMultiCodeVerificationFakeCodeCount);

      // Both bounds are inclusive, so exactly the minimum and exactly the maximum are accepted.
      if (propMultiCodeVerificationFakeCodeCount < PropertiesManager.MINIMUM_MULTI_CODE_VERIFICATION_FAKE_CODE_COUNT.intValue()) {
        throw new NumberFormatException("The propMultiCodeVerificationFakeCodeCounts can't be lower than the allowed minimum!");
      }

      if (propMultiCodeVerificationFakeCodeCount > PropertiesManager.MAXIMUM_MULTI_CODE_VERIFICATION_FAKE_CODE_COUNT.intValue()) {
        throw new NumberFormatException("The propMultiCodeVerificationFakeCodeCounts can't be higher than the allowed maximum!");
      }

      return propMultiCodeVerificationFakeCodeCount;
    }
    catch (final Throwable throwable) {
      throw new IOException(serviceAccess.getApplicationContext().getString(R.string.err_multi_code_verification_fake_code_count_not_a_valid_value,
                                                                            propRawMultiCodeVerificationFakeCodeCount,
                                                                            "multiCodeVerificationFakeCodeCount",
                                                                            serviceAccess.getPropertySource().
                                                                                           getPropertiesSourceName()),
                            throwable);
    }
  }

  /**
   * 'Parses' the {@link #multiCodeVerificationFakeCodeMinLevenshteinDistance} configuration value from the
   * provided properties.
   *
   * <ul>
   *   <li>can be any value between {@link PropertiesManager#MINIMUM_MULTI_CODE_VERIFICATION_FAKE_CODE_MIN_LEVENSHTEIN_DISTANCE} and
   *   {@link PropertiesManager#MAXIMUM_MULTI_CODE_VERIFICATION_FAKE_CODE_MIN_LEVENSHTEIN_DISTANCE}
   *   <li>defaults to {@link PropertiesManager#DEFAULT_MULTI_CODE_VERIFICATION_FAKE_CODE_MIN_LEVENSHTEIN_DISTANCE} if the property is not set
   * </ul>
   *
   * @param properties the properties buffer to get the value from.
   * @return           the {@link #multiCodeVerificationFakeCodeMinLevenshteinDistance}
   * @throws           IOException if we fail to get the property or the parsed value is not valid.
   */
  public final Integer parsePropMultiCodeVerificationFakeCodeMinLevenshteinDistance(final Properties properties)
          throws IOException {
    String propRawMultiCodeVerificationFakeCodeMinLevenshteinDistance = "";

    try {
      propRawMultiCodeVerificationFakeCodeMinLevenshteinDistance = properties.getProperty("multiCodeVerificationFakeCodeMinLevenshteinDistance");

      if (propRawMultiCodeVerificationFakeCodeMinLevenshteinDistance == null) {
        return PropertiesManager.DEFAULT_MULTI_CODE_VERIFICATION_FAKE_CODE_MIN_LEVENSHTEIN_DISTANCE;
      }

      if (TextUtils.isEmpty(propRawMultiCodeVerificationFakeCodeMinLevenshteinDistance)) {
        // This IOException is caught by the Throwable handler below and rewrapped, so callers see
        // the same localized message as for a number that cannot be parsed or is out of range.
        throw new IOException("The propRawMultiCodeVerificationFakeCodeMinLevenshteinDistance should not be empty!");
      }

      final int propMultiCodeVerificationFakeCodeMinLevenshteinDistance = Integer.parseInt(propRawMultiCodeVerificationFakeCodeMinLevenshteinDistance);

      // Both bounds are inclusive. Values outside them are reported through the same message as
      // text that cannot be parsed.
      if (propMultiCodeVerificationFakeCodeMinLevenshteinDistance < PropertiesManager.MINIMUM_MULTI_CODE_VERIFICATION_FAKE_CODE_MIN_LEVENSHTEIN_DISTANCE.intValue()) {
        throw new NumberFormatException();
      }

      if (propMultiCodeVerificationFakeCodeMinLevenshteinDistance > PropertiesManager.MAXIMUM_MULTI_CODE_VERIFICATION_FAKE_CODE_MIN_LEVENSHTEIN_DISTANCE.intValue()) {
        throw new NumberFormatException();
      }

      return propMultiCodeVerificationFakeCodeMinLevenshteinDistance;
    }
    catch (final Throwable throwable) {
      throw new IOException(serviceAccess.getApplicationContext().getString(R.string.err_multi_code_verification_fake_code_min_levenshtein_distance_not_a_valid_value,
                                                                            propRawMultiCodeVerificationFakeCodeMinLevenshteinDistance,
                                                                            "multiCodeVerificationFakeCodeMinLevenshteinDistance",
                                                                            serviceAccess.getPropertySource().
                                                                                           getPropertiesSourceName()),
                            throwable);
    }
  }

  /**
   * Loads and parses all the properties.
   *
   * @throws IOException if any of the properties cannot be loaded or parsed.
   */
  @Override
  public void parseProperties() throws IOException {
    final Properties properties = serviceAccess.getPropertySource().loadProperties();
    // Device attestation properties are parsed first, so an unchecked exception from that step
    // leaves every field below unassigned. After that, fields are assigned one at a time, so a
    // failing parse keeps the fields already set and leaves the later ones at their previous
    // values, which are null or false before the first successful run.
    parseDeviceAttestationProperties(properties);
    accountRegistrationSZId = parsePropAccountRegistrationSZId(properties);
    // Each parsed value, including both SZ IDs, is written to the debug log.
    log.d("parseProperties - propAccountRegistrationSZId: " + accountRegistrationSZId);
    accountUpgradeSZId = parsePropAccountUpgradeSZId(properties);
    log.d("parseProperties - propAccountUpgradeSZId: " + accountUpgradeSZId);
    defaultKeyLengthBits = parsePropDefaultKeyLengthBits(properties);
    log.d("parseProperties - propDefaultKeyLengthBits: " + defaultKeyLengthBits);
    multiCodeVerificationFakeCodeCount = parsePropMultiCodeVerificationFakeCodeCounts(properties);
    log.d("parseProperties - propMultiCodeVerificationFakeCodeCounts: " + multiCodeVerificationFakeCodeCount);
    multiCodeVerificationFakeCodeMinLevenshteinDistance = parsePropMultiCodeVerificationFakeCodeMinLevenshteinDistance(properties);
    log.d("parseProperties - propMultiCodeVerificationFakeCodeMinLevenshteinDistance: " + multiCodeVerificationFakeCodeMinLevenshteinDistance);
    allowCustomLoggingDestination = parsePropAllowCustomLoggingDestination(properties);
    log.d("parseProperties - propAllowCustomLoggingDestination: " + allowCustomLoggingDestination);
    allowHardwareKeyStoreTesting = parsePropAllowHardwareKeyStoreTesting(properties);
    log.d("parseProperties - propAllowHardwareKeyStoreTesting: " + allowHardwareKeyStoreTesting);
  }

  /**
   * Gets the {@link #defaultKeyLengthBits} value.
   *
   * @return the {@link #defaultKeyLengthBits} value.
   */
  public int getDefaultKeyLengthBitsValue() {
    // The Integer is unboxed to int here, so an unparsed value fails as NullPointerException from
    // requireNonNull, not from the unboxing.
    return Objects.requireNonNull(defaultKeyLengthBits);
  }

  /**
   * Gets the {@link #multiCodeVerificationFakeCodeCount} value.
   *
   * @return the {@link #multiCodeVerificationFakeCodeCount} value.
   */
  public int getMultiCodeVerificationFakeCodeCountValue() {
    // This throws NullPointerException until parseProperties has assigned the count. After a
    // successful parse the value lies within the configured minimum and maximum, or equals the
    // default.
    return Objects.requireNonNull(multiCodeVerificationFakeCodeCount);
  }

  /**
   * Gets the {@link #multiCodeVerificationFakeCodeMinLevenshteinDistance} value.
   *
   * @return the {@link #multiCodeVerificationFakeCodeMinLevenshteinDistance} value.
   */
  public int getMultiCodeVerificationFakeCodeMinLevenshteinDistanceValue() {
    // This throws NullPointerException until parseProperties has assigned the distance. After a
    // successful parse the value lies within the configured bounds, or equals the default.
    return Objects.requireNonNull(multiCodeVerificationFakeCodeMinLevenshteinDistance);
  }

  @Override
  public List<String> getPropDeviceAttestationAllowedAttestationSystemList() {
    return this.deviceAttestation.getPropDeviceAttestationAllowedAttestationSystemList();
  }

  @Override
  public String getPropDeviceAttestationAutomaticRequestMode() {
    return this.deviceAttestation.getPropDeviceAttestationAutomaticRequestMode();
  }

  @Override
  public String getPropSafetyNetAPIKey() {
    return this.deviceAttestation.getPropSafetyNetAPIKey();
  }

  @Override
  public String getSafetyDetectAppId() {
    return this.deviceAttestation.getSafetyDetectAppId();
  }

  @Override
  public void parseDeviceAttestationProperties(Properties properties) {
    this.deviceAttestation.parseDeviceAttestationProperties(properties);
  }
}
