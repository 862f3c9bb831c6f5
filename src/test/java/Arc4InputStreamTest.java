/*
 * Checks Arc4InputStream against the JDK's RC4. The test builds the full key from the caller's
 * part plus ten more bytes and encrypts a 700-byte pattern with the JDK cipher. It then feeds the
 * reader those ten bytes followed by the ciphertext, and reads the result back byte by byte. A
 * second test shows that a stream too short for the ten key bytes fails in the constructor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Arc4InputStream against the JDK's own RC4.
 */
public class Arc4InputStreamTest {

    @Test
    public void givesBackTheClearBytesOfWhatRc4Encrypted() throws Exception {
        byte[] keyStart = "key of the caller".getBytes();
        byte[] keyEnd = {(byte) 0x80, 1, 2, 3, (byte) 0xff, 5, 6, 7, 8, 9};
        byte[] clear = new byte[700];
        for (int i = 0; i < clear.length; i++) {
            clear[i] = (byte) (i * 31 + i / 7);
        }
        byte[] key = new byte[keyStart.length + keyEnd.length];
        System.arraycopy(keyStart, 0, key, 0, keyStart.length);
        System.arraycopy(keyEnd, 0, key, keyStart.length, keyEnd.length);
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(keyEnd);
        // The ten-byte key end goes in clear before the ciphertext; the reader is given only the
        // caller's part of the key.
        stream.write(rc4.doFinal(clear));
        Arc4InputStream in = new Arc4InputStream(new ByteArrayInputStream(stream.toByteArray()), keyStart);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            read.write(b);
        }
        assertArrayEquals(clear, read.toByteArray());
        // Past the end, read keeps returning -1.
        assertEquals(-1, in.read());
    }

    @Test(expected = EOFException.class)
    public void streamShorterThanTheKeysTenBytesFails() throws Exception {
        new Arc4InputStream(new ByteArrayInputStream(new byte[9]), "key".getBytes());
    }
}
