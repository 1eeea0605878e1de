/*
 * Decompresses a whole zlib byte array in memory, copying 1024-byte reads into a growing buffer
 * until end of stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.jcraft.jzlib.InflaterInputStream;

// Inflates zlib data (map blobs, compressed frames)
public final class Unpacker {

	public final byte[] unpack(byte[] data) throws IOException {
		InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		// Each read may return fewer than 1024 bytes, so only the first n are copied; -1 marks the
		// end.
		while ((n = in.read(buf, 0, buf.length)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
