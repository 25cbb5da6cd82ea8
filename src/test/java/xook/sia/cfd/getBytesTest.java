/*
 * Checks that the static getBytes of clsComprobante, clsComprobanteCFDi_3 and
 * clsComprobanteCFDi_3_2 each decrypt the password-protected sample key into PKCS#8 bytes that
 * KeyFactory accepts as an RSA private key. It also checks that a wrong password throws.
 */
package xook.sia.cfd;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.junit.Test;

/**
 * llave.key: an RSA key made with `openssl pkcs8 -topk8 -outform DER -v2 des3 -v2prf hmacWithSHA1`,
 * password 12345678a.
 */
public class getBytesTest {

    /**
     * Opens a new stream on each call, so each decryption reads the key from its first byte.
     */
    private InputStream llave() {
        return getClass().getResourceAsStream("/llave.key");
    }

    @Test
    public void descifraLaLlaveDelEmisor() throws Exception {
        char[] _Password = "12345678a".toCharArray();
        for (byte[] _Bytes : new byte[][] {clsComprobante.getBytes(llave(), _Password), clsComprobanteCFDi_3.getBytes(llave(), _Password), clsComprobanteCFDi_3_2.getBytes(llave(), _Password)}) {
            RSAPrivateKey _Llave = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(_Bytes));
            // The sample key is 1024 bits, so any other modulus length fails the test.
            assertEquals(1024, _Llave.getModulus().bitLength());
        }
    }

    /**
     * Any subtype of GeneralSecurityException also satisfies this expectation.
     */
    @Test(expected = GeneralSecurityException.class)
    public void unaClaveEquivocadaFalla() throws Exception {
        clsComprobante.getBytes(llave(), "otra".toCharArray());
    }
}
