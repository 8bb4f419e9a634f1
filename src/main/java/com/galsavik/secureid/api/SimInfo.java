/*
 * Plain holder for one SIM subscription's details, filled field by field through setters and read
 * back through the few getters defined here. Values are stored as given, with no parsing or
 * checks, so numbers such as the slot index or the MCC stay in string form.
 */
package com.galsavik.secureid.api;

/**
 * One active SIM subscription as read from SubscriptionManager, every value kept as a string.
 * Onboarding_Enter_Mobile and ActivityNumberSelection fill it.
 */
public class SimInfo {
    /**
     * Only carrier name, IMEI, display name, ICCID and slot index have getters; the other fields
     * can be set here but not read back.
     */
    private String carrierName;
    private String countryIso;
    private String imei;            // both callers set null; saved under ApiHelper.imeiKey
    private String displayName;
    private String dataRoaming;
    private String mcc;
    private String mnc;
    private String number;
    private String iccId;           // ICCID, or the subscription id from API 29 on
    private String simSlotIndex;    // "0" for the first slot
    private String subscriptionId;

    /**
     * The setters return nothing, so a caller fills an instance one statement at a time, and any
     * field never set stays null.
     */
    public void setCarrierName(String carrierName) { this.carrierName = carrierName; }
    public void setCountryIso(String countryIso) { this.countryIso = countryIso; }
    public void setImei(String imei) { this.imei = imei; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setDataRoaming(String dataRoaming) { this.dataRoaming = dataRoaming; }
    public void setMcc(String mcc) { this.mcc = mcc; }
    public void setMnc(String mnc) { this.mnc = mnc; }
    public void setNumber(String number) { this.number = number; }
    public void setIccId(String iccId) { this.iccId = iccId; }
    public void setSimSlotIndex(String simSlotIndex) { this.simSlotIndex = simSlotIndex; }
    public void setSubscriptionId(String subscriptionId) { this.subscriptionId = subscriptionId; }

    public String getCarrierName() { return carrierName; }
    public String getImei() { return imei; }
    public String getDisplayName() { return displayName; }
    public String getIccId() { return iccId; }
    public String getSimSlotIndex() { return simSlotIndex; }
}
