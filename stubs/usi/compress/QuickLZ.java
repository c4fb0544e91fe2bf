/*
 * Stand-in for the QuickLZ compression library, which no registry here serves. It keeps the one
 * call the profiler makes and compresses for real with the JDK's Deflater at the level asked for,
 * so the blocks hold zlib data, not QuickLZ's format.
 */
package usi.compress;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public final class QuickLZ {

    public static byte[] compress(byte[] source, int level) {
        // This stub takes any Deflater level; QuickLZ's Java version throws unless the level is 1
        // or 3.
        Deflater deflater = new Deflater(level);
        deflater.setInput(source);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(source.length / 2 + 64);
        byte[] chunk = new byte[8192];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        return out.toByteArray();
    }
}
