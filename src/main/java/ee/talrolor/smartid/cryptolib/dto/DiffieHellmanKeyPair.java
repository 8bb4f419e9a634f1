/*
 * Holds a Diffie-Hellman private key, public key and the group they belong to. Instances are built
 * only through createKeyPair, which rejects null values before the private constructor stores
 * them.
 */
package ee.talrolor.smartid.cryptolib.dto;

import ee.talrolor.smartid.cryptolib.util.Util;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * The {@code DiffieHellmanKeyPair} class represents the Diffie-Hellman Key Pair.
 */
@SuppressWarnings("WeakerAccess")
public class DiffieHellmanKeyPair implements Serializable {

  private static final long serialVersionUID = 8367521212488724919L;

  private BigInteger privateKey;
  private BigInteger publicKey;
  private DiffieHellmanGroup group;

  private DiffieHellmanKeyPair(BigInteger privateKey, BigInteger publicKey, DiffieHellmanGroup group) {
    this.privateKey = privateKey;
    this.publicKey = publicKey;
    this.group = group;
  }

  /**
   * Apart from the null checks, the values are stored as given; the keys are not compared with
   * each other or with the group.
   */
  public static DiffieHellmanKeyPair createKeyPair(BigInteger privateKey, BigInteger publicKey, final DiffieHellmanGroup group) {
    Util.throwIfNull(privateKey, "The parameter \"privateKey\" can't be null!");
    Util.throwIfNull(publicKey, "The parameter \"publicKey\" can't be null!");
    Util.throwIfNull(group, "The parameter \"group\" can't be null!");

    return new DiffieHellmanKeyPair(privateKey, publicKey, group);
  }

  public DiffieHellmanGroup getGroup() {
    return group;
  }

  public BigInteger getPrivateKey() {
    return privateKey;
  }

  public BigInteger getPublicKey() {
    return publicKey;
  }

  /**
   * Nests the group's toString, so the prime and generator are printed as decimal numbers
   * alongside both keys.
   */
  @Override
  public String toString() {
    return "DiffieHellmanKeyPair{" +
        "privateKey=" + privateKey +
        ", publicKey=" + publicKey +
        ", group=" + group +
        '}';
  }
}
