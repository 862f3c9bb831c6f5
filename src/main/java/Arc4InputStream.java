import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts RC4 data on the fly. The cipher key is the given key bytes followed by the first 10
 * bytes of the source; the constructor consumes those 10 bytes, so read() never returns them.
 */
public class Arc4InputStream extends InputStream {

    /** Key bytes followed by the 10 bytes read from the start of the stream: */
    private byte key[] = null;
    
    /** RC4 state permutation built in the key schedule stage: */
    private byte sbox[] = null;
    
    /** State index used during the key schedule and the byte generation: */
    private int i;
    
    /** Swap index used during the key schedule and the byte generation: */
    private int j;
    
    /** Stream used for reading the encrypted data: */
    private InputStream source;
    

    public Arc4InputStream(InputStream source, byte [] keyBytes) 
        throws IOException {
        this.source = source;
        this.initKey(keyBytes);
    }
    
    public int read() throws IOException {
        int next = source.read();

        if (next != -1) {
            byte b = (byte) next;
            // Masking to 0..255 keeps a decrypted 0xFF byte from looking like -1, the
            // end-of-stream value.
            next = this.decryptByte(b) & 0xFF;
        }
        
        return next;
    }

    private void initKey(byte [] keyBytes) throws IOException {
        key = new byte[keyBytes.length + 10];
        System.arraycopy(keyBytes, 0, key, 0, keyBytes.length);
        
        int n = 0;
        do {
            // A read may return fewer bytes than asked, so each pass asks only for what is still
            // missing. End of stream before 10 bytes throws EOFException.
            int next = source.read(key, keyBytes.length + n, 10 - n);
            n += next;
            if (next == -1) {
                throw new EOFException();
            }
        } while (n < 10);
        
        keySchedule();
    }

    /**
     * Key Schedule Algorithm
     *
     */
    private void keySchedule() {
        sbox = new byte[256];
        for (i=0; i<256; i++) {
            sbox[i] = (byte)i;
        }
        j=0;
        for (i=0; i<256; i++) {
            // The key repeats over the 256 steps. For example, a 6-byte key gives a 16-byte
            // schedule key, used 16 times.
            j = (j + (sbox[i]&0xFF) + (key[i%key.length]&0xFF)) % 256;
            // swap sbox[i], sbox[j]
            byte temp = sbox[i]; sbox[i] = sbox[j]; sbox[j] = temp;
        }
        // Generation must start from i = j = 0.
        j=0; i=0;
        key = null;
    }

    /**
     * Pseudorandom generation loop.  
     * Takes an encrypted byte and returns the clear byte. 
     */
    private byte decryptByte(byte encrypted) {
        i = (i + 1) % 256;
        j += (sbox[i]&0xFF);
        j = j % 256;
        // swap bytes: sbox[i], sbox[j]
        byte temp = sbox[i]; sbox[i] = sbox[j]; sbox[j] = temp;
        int n = ((sbox[i]&0xFF) + (sbox[j]&0xFF)) % 256;
        byte k = sbox[n];

        return (byte) (encrypted ^ k);
    }
}
