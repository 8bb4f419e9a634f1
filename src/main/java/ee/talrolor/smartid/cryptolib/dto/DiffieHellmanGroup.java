/*
 * Holds a classic Diffie-Hellman group as an id, a prime modulus and a generator, exposed through
 * getters with no setters. New groups come from createGroup, which recognises one id, or from the
 * copy constructor, which reuses an existing group's values.
 */
package ee.talrolor.smartid.cryptolib.dto;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigInteger;

/**
 * The {@code DiffieHellmanGroup} class represents the Classic Diffie-Hellman Group.
 */
@SuppressWarnings("WeakerAccess")
public class DiffieHellmanGroup implements Serializable {

  private static final long serialVersionUID = -3704983814768276649L;

  public static final long DIFFIE_HELLMAN_GROUP_ID_14 = 14L;

  /**
   * Source-retention marker for parameters meant to carry a group id; nothing checks it at compile
   * or run time, so createGroup still validates the value itself.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface DiffieHellmanGroupId {

  }

  private long id;
  private BigInteger prime;
  private BigInteger generator;

  private DiffieHellmanGroup(long id, BigInteger prime, BigInteger generator) {
    this.id = id;
    this.prime = prime;
    this.generator = generator;
  }

  public static DiffieHellmanGroup createGroup(@DiffieHellmanGroupId long id) {
    // Only id 14 is recognised, and it is built with generator 2; any other id, for example 5,
    // falls through to the throw with ERROR_CODE_GROUP_NOT_SUPPORTED.
    if (id == DIFFIE_HELLMAN_GROUP_ID_14) {
      // 2048-bit MODP Group
      return new DiffieHellmanGroup(
              DIFFIE_HELLMAN_GROUP_ID_14,
              new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16),
              BigInteger.valueOf(2));
    }

    throw new CryptoRuntimeException(CryptoRuntimeException.ERROR_CODE_GROUP_NOT_SUPPORTED,
            "Group with id " + id + " no supported!");
  }

  public BigInteger getGenerator() {
    return generator;
  }

  public long getId() {
    return id;
  }

  public BigInteger getPrime() {
    return prime;
  }

  @Override
  public String toString() {
    return "DiffieHellmanGroup{" +
            "id=" + id +
            ", prime=" + prime +
            ", generator=" + generator +
            '}';
  }

  /**
   * Copies field references; because BigInteger is immutable, neither group can change the other's
   * values. A null argument throws NullPointerException on the first field access.
   */
  public DiffieHellmanGroup(DiffieHellmanGroup group) {
    this.id = group.id;
    this.prime = group.prime;
    this.generator = group.generator;
  }
}
