/*
 * Mutable, serializable pair of a reference that identifies a PIN entry and the PIN itself; either
 * can be replaced after construction through its setter.
 */
package ee.talrolor.smartid.tse.dto;

import java.io.Serializable;

public class PinInfo implements Serializable {
	private static final long serialVersionUID = -2288241444889668318L;

	/**
	 * A Pin info reference (for identification)
	 */
	private String reference;

	/**
	 * A PIN code secret.
	 */
	private String pin;

	public PinInfo(String reference, String pin) {
		this.reference = reference;
		this.pin = pin;
	}

	public String getPin() {
		return this.pin;
	}

	public String getReference() {
		return this.reference;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	@Override
	public String toString() {
		// The output includes both the reference and the PIN value unchanged.
		return ("PinInfo{" +
				"reference='" + this.reference + '\'' +
				", pin='" + this.pin + '\'' +
				'}');
	}
}
