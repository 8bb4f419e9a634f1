/*
 * A plain holder of three values. The final fields are set once in the constructor and read
 * directly, with no accessors and no equals or hashCode of its own.
 */
package ee.talrolor.smartid.tse.dto;

/**
 * Three values kept together, such as a key id with its account UUID and key type.
 */
public class Triple<A, B, C> {
	public final A first;
	public final B second;
	public final C third;

	public Triple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
