package com.base.adsdk.api.rsa;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RsaClientUtil {

    /**
     * The server's RSA public key (X.509, Base64). The real server's key is not known here: this
     * is the public half of the project's own pair, whose private half only the local backend
     * stand-in holds. The real server's key goes here.
     */
    private static final String SERVER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArqfFrlDQaJVS2bfO3cK6HyjY0XjPJ9gTMeeHkxBFbSNPYKK72X1HdHw89XWMSs2TwMK40Bm79pv+Cr/1Z63MtbvZEeMz9Af0VOLLvjr7bg9Zg5pkuEIWeKm+sjSKt9jYrnE8kMlJ7o7qeXg+JlgH82eXgQIDpVovh+vBsCS6W1GVlziJU/8qFQG1QDtkE+NnOoAB9nrTFwiBqBkullySWNehdJpON73nxMBu1ia9BwtlhtMUqSXZNzAVrjUm5XwPlzhDza7zsvRTbii21wYooFQqV/3RoHVW5jffBFp7XPzEyBerERC8OB/9CrzzkW/dsfqJ309wqK/JS3apwMKnUQIDAQAB";

    /**
     * Encrypts data (UTF-8) with the server's key, RSA with PKCS#1 v1.5 padding, in blocks that
     * fit the key, and gives the joined blocks in Base64.
     */
    public static String encodeReq(String data) {
        try {
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(SERVER_PUBLIC_KEY)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            int blockSize = key.getModulus().bitLength() / 8 - 11;
            byte[] plain = data.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < plain.length; i += blockSize) {
                byte[] block = cipher.doFinal(plain, i, Math.min(blockSize, plain.length - i));
                out.write(block, 0, block.length);
            }
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RSA encode failed", e);
        }
    }
}
