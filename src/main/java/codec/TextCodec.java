/*
 * Round-trips a string through gzip in memory: encode turns it into UTF-8 bytes and compresses
 * them, and decode inflates such bytes and reads them back as UTF-8, so decode(encode(s)) equals
 * s.
 */
package codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stores text as gzip-compressed UTF-8 bytes, and reads it back.
 */
public final class TextCodec
{
    private TextCodec()
    {
    }

    public static String decode(byte[] data) throws IOException
    {
        // Bytes that are not gzip data, or an empty array, make this constructor throw an
        // IOException before any reading.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data)))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static byte[] encode(String text) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream at the end of the try block writes the gzip trailer; toByteArray must
        // come after that or the result is cut short.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out))
        {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
