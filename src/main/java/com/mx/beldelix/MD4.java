/*
 * Hashes text with a fresh Bouncy Castle MD4 digest on each call, so no digest state is shared
 * between calls or threads.
 */
package com.mx.beldelix;

import java.nio.charset.Charset;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.util.encoders.Hex;

public class MD4 {

    /**
     * MD4 of the UTF-8 text as 32 lower-case hex digits.
     */
    public static String getMD4(String text) {
        byte[] in = text.getBytes(Charset.forName("UTF-8"));
        MD4Digest digest = new MD4Digest();
        digest.update(in, 0, in.length);
        // MD4 gives 16 bytes, hence the 32 hex digits.
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return Hex.toHexString(out);
    }
}
