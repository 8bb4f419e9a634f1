package com.galsavik.secureid.api;

/**
 * One active SIM subscription as read from SubscriptionManager, every value kept as a string.
 * Onboarding_Enter_Mobile fills it through the named setters and ActivityNumberSelection through
 * the one-letter ones; both write the same fields.
 */
public class Transaction2 {
    private String header;          // carrier name
    private String country;         // country ISO
    private String status;          // both callers set null; read back by b()
    private String date;            // display name
    private String dataRoaming;
    private String mcc;
    private String mnc;
    private String number;
    private String data;            // ICCID, or the subscription id from API 29 on
    private String text;            // SIM slot index
    private String subscriptionId;

    public void setHeader(String header) { this.header = header; }
    public void setCountry(String country) { this.country = country; }
    public void setStatus(String status) { this.status = status; }
    public void setDate(String date) { this.date = date; }
    public void setDataRoaming(String dataRoaming) { this.dataRoaming = dataRoaming; }
    public void setMcc(String mcc) { this.mcc = mcc; }
    public void setMnc(String mnc) { this.mnc = mnc; }
    public void setNumber(String number) { this.number = number; }
    public void setData(String data) { this.data = data; }
    public void setText(String text) { this.text = text; }
    public void setSubscriptionId(String subscriptionId) { this.subscriptionId = subscriptionId; }

    public void f(String s) { setHeader(s); }
    public void g(String s) { setCountry(s); }
    public void h(String s) { setStatus(s); }
    public void i(String s) { setDate(s); }
    public void j(String s) { setDataRoaming(s); }
    public void k(String s) { setMcc(s); }
    public void l(String s) { setMnc(s); }
    public void m(String s) { setNumber(s); }
    public void n(String s) { setData(s); }
    public void o(String s) { setText(s); }
    public void p(String s) { setSubscriptionId(s); }

    /** Carrier name. */
    public String a() { return header; }
    /** Saved under ApiHelper.imeiKey. */
    public String b() { return status; }
    /** Display name. */
    public String c() { return date; }
    /** Saved under ApiHelper.iccidKey. */
    public String d() { return data; }
    /** SIM slot index, "0" for the first slot. */
    public String e() { return text; }
}
