/*
 * Runs ByteSlice's cipher update calls against a BouncyCastle AES/CBC cipher without padding,
 * whose block is 16 bytes. It shows that partial input is buffered inside the cipher, counted as
 * zero output and written nowhere. Once the buffered input reaches a full block, the whole 16-byte
 * block is reported.
 */
package com.ibm.compat;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

/**
 * Block cipher updates through ByteSlice: input that completes no block
 * gives no output (BouncyCastle's cipher then returns null), and the block
 * it later completes is written whole.
 */
public class ByteSliceTest {

    @Test
    public void updatesShorterThanABlockWriteNothing() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding", new BouncyCastleProvider());
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"),
                new IvParameterSpec(new byte[16]));
        ByteBuffer output = ByteBuffer.allocate(32);
        ByteSlice slice = ByteSlice.viewOf(output);

        // Five bytes complete no block, so the expected count is 0.
        assertEquals(0, slice.updateCipherCount(cipher, ByteBuffer.wrap(new byte[5]), output));
        // Five more make 10 buffered bytes, still short of 16, so the output buffer must stay at
        // position 0.
        slice.updateCipher(cipher, ByteBuffer.wrap(new byte[5]), output);
        assertEquals(0, output.position());
        // Six more bring the buffered total to 5 + 5 + 6 = 16, one full block, so 16 bytes of
        // output are expected.
        assertEquals(16, slice.updateCipherCount(cipher, ByteBuffer.wrap(new byte[6]), output));
    }
}
