package app.epsilon;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Where an artifact's hash comes from: a listed hash file, or a digest made here of a local entry.
 */
public enum DigestAlgorithm {
    LISTED("SHA-256"),
    LOCAL("SHA-256");

    private final String algorithm;

    DigestAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
