// Stand-in written for this project from its callers: decodes int16, int32, Steim1 and Steim2 miniSEED data.
package edu.iris.dmc.seedcodec;

import java.nio.ByteBuffer;

public class Codec {

    /** Decodes numSamples samples from data, whose byte order is already set, for a blockette 1000 encoding. */
    public static DecompressedData decompress(int encoding, ByteBuffer data, int numSamples) throws CodecException {
        int[] out = new int[numSamples];
        if (encoding == 10 || encoding == 11) {
            steim(data, out, encoding == 11);
        } else if (encoding == 1 || encoding == 3) {
            for (int i = 0; i < numSamples; i++) {
                out[i] = encoding == 1 ? data.getShort(2 * i) : data.getInt(4 * i);
            }
        } else {
            // Any encoding other than 1, 3, 10 and 11 throws in this stub, unlike the seedcodec
            // library, which also decodes others such as 24-bit integers and floats.
            throw new CodecException("unsupported encoding " + encoding);
        }
        return new DecompressedData(out);
    }

    /** 64-byte frames: word 0 holds a 2-bit code per word, frame 0 words 1 and 2 are X0 and Xn. */
    private static void steim(ByteBuffer data, int[] out, boolean steim2) throws CodecException {
        int count = 0;
        for (int frame = 0; frame + 64 <= data.limit() && count < out.length; frame += 64) {
            int codes = data.getInt(frame);
            for (int w = frame == 0 ? 3 : 1; w < 16 && count < out.length; w++) {
                int word = data.getInt(frame + 4 * w);
                int code = (codes >>> (30 - 2 * w)) & 3;
                int dnib = word >>> 30;
                int n;
                if (code == 0) {
                    continue;
                } else if (code == 1) {
                    n = 4;
                } else if (!steim2) {
                    n = code == 2 ? 2 : 1;
                } else {
                    // code 2: dnib 1, 2, 3 give 1x30, 2x15, 3x10; code 3: dnib 0, 1, 2 give 5x6, 6x5, 7x4
                    n = code == 2 ? dnib : dnib + 5;
                    if (n == 0 || n == 8) {
                        throw new CodecException("bad Steim2 dnib " + dnib + " for code " + code);
                    }
                }
                int bits = code == 1 || !steim2 ? 32 / n : 30 / n;
                for (int k = n - 1; k >= 0 && count < out.length; k--) {
                    out[count++] = (word << (32 - bits - k * bits)) >> (32 - bits);
                }
            }
        }
        if (count < out.length) {
            throw new CodecException("only " + count + " of " + out.length + " Steim samples");
        }
        // the first difference is from the previous record; x[0] is X0, then each adds its difference
        for (int i = 0; i < out.length; i++) {
            out[i] = i == 0 ? data.getInt(4) : out[i - 1] + out[i];
        }
    }
}
