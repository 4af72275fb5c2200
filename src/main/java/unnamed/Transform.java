/*
 * A single-method interface that takes two byte arrays and returns nothing.
 */
package unnamed;

/**
 * A transform over a pair of byte arrays.
 */
public interface Transform {
    void transform(byte[] ciphertext, byte[] plaintext);
}
