/*
 * Immutable pair of two values of any types, read directly through the public fields first and
 * second.
 */
package ee.talrolor.smartid.cryptolib.dto;

/**
 * A key and its value, such as a name that a JWS payload must carry with its expected value.
 */
public class ValuePair<F, S> {

  public final F first;
  public final S second;

  public ValuePair(F first, S second) {
    this.first = first;
    this.second = second;
  }
}
