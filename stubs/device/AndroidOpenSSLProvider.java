// Stands in for the device's Android keystore (host part, installed by the start and the tests):
// the device's "AndroidOpenSSL" provider, absent on the host, whose "RSA/ECB/PKCS1Padding"
// cipher encrypts with the keystore's public keys. It hands the work to the JDK's SunJCE cipher.
package device;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class AndroidOpenSSLProvider extends Provider {
    public AndroidOpenSSLProvider() {
        super("AndroidOpenSSL", "1.0", "Host stand-in for Android's AndroidOpenSSL RSA cipher");
        // Only this one cipher is registered. The device's provider of the same name also supplies
        // many other ciphers, digests, signatures and TLS.
        put("Cipher.RSA/ECB/PKCS1Padding", RsaPkcs1Cipher.class.getName());
    }

    /** Cipher "RSA/ECB/PKCS1Padding", done by SunJCE's. */
    public static final class RsaPkcs1Cipher extends CipherSpi {
        private final Cipher jdk;

        public RsaPkcs1Cipher() {
            try {
                jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
            } catch (Exception e) {
                throw new ProviderException(e);
            }
        }

        /** javax.crypto.Cipher passes a null input for "no more input" (doFinal() with no arguments); its public methods refuse null. */
        private static byte[] orEmpty(byte[] input) {
            return input == null ? new byte[0] : input;
        }

        @Override protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!mode.equalsIgnoreCase("ECB")) throw new NoSuchAlgorithmException(mode);
        }
        @Override protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!padding.equalsIgnoreCase("PKCS1Padding")) throw new NoSuchPaddingException(padding);
        }
        @Override protected int engineGetBlockSize() { return jdk.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return jdk.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return jdk.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return jdk.getParameters(); }
        @Override protected int engineGetKeySize(Key key) throws InvalidKeyException {
            if (!(key instanceof RSAKey)) throw new InvalidKeyException("not an RSA key");
            return ((RSAKey) key).getModulus().bitLength();
        }
        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            jdk.init(opmode, key, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, key, params, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, key, params, random);
        }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return jdk.update(orEmpty(input), offset, len); }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException {
            return jdk.update(orEmpty(input), offset, len, output, outputOffset);
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(orEmpty(input), offset, len);
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(orEmpty(input), offset, len, output, outputOffset);
        }
    }
}
