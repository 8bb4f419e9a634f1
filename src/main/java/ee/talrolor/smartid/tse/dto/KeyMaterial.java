/*
 * Serializable container for the string parts of a key (d1Prime, d1PrimePrime, n1) and its key
 * size; the constructor assigns every field and the class offers only getters, so values cannot
 * change once built.
 */
package ee.talrolor.smartid.tse.dto;

import java.io.Serializable;

/**
 * Container for key material parts
 */
public class KeyMaterial implements Serializable {

	private static final long serialVersionUID = -6281006469604324834L;

	private String d1Prime;
	private String d1PrimePrime;
	private String n1;
	private int keySize;

	/**
	 * Parameters follow the field order: d1Prime, d1PrimePrime, n1, then keySize.
	 */
	public KeyMaterial(
			final String d1Prime,
			final String d1PrimePrime,
			final String n1,
			final int keySize) {

		this.d1Prime = d1Prime;
		this.d1PrimePrime = d1PrimePrime;
		this.n1 = n1;
		this.keySize = keySize;
	}

	public String getD1Prime() {
		return this.d1Prime;
	}

	public String getD1PrimePrime() {
		return this.d1PrimePrime;
	}

	public int getKeySize() {
		return this.keySize;
	}

	public String getN1() {
		return this.n1;
	}

	@Override
	public String
	toString() {
		return "KeyMaterial{" +
				"d1Prime='" + this.d1Prime + '\'' +
				", d1PrimePrime='" + this.d1PrimePrime + '\'' +
				", n1='" + this.n1 + '\'' +
				", keySize=" + this.keySize +
				'}';
	}
}
