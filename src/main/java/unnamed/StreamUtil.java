package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

// Stream and text helpers, base of GameData
public class StreamUtil {

	// Load a PNG resource, recoloured for the current colour theme
	public static Image loadImage(String path) {
		Image image = null;
		InputStream stream = "".getClass().getResourceAsStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = stream.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, n);
			}
			stream.close();
			byte[] data = out.toByteArray();
			// The colours are changed in the PNG bytes before decoding, which is why the whole
			// resource is read into memory first.
			SpriteSheet.recolorPng(data, Widget.theme);
			image = Image.createImage(data, 0, data.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	// Replace every occurrence of from by to
	public static String replace(String text, String from, String to) {
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int pos;
		// The search resumes after each inserted copy of to, so it is never matched again: "aaa"
		// with "aa" replaced by "b" gives "ba".
		while ((pos = text.indexOf(from, start)) != -1) {
			sb.append(text.substring(start, pos));
			sb.append(to);
			start = pos + from.length();
		}
		sb.append(text.substring(start));
		return sb.toString();
	}

	// The text as a UTF-8 stream
	public static InputStream toStream(String text) {
		byte[] data;
		try {
			data = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Falls back to the platform's default encoding.
			data = text.getBytes();
		}
		return new ByteArrayInputStream(data);
	}

	// Next big-endian 16-bit unit, -1 at the end of the stream
	public static int readUnsigned(InputStream in) throws IOException {
		int hi = in.read();
		if (hi == -1) {
			return -1;
		}
		int lo = in.read();
		if (lo == -1) {
			return -1;
		}
		// Bytes 0x01 0x02 give 258. A lone final byte counts as the end, like an empty stream.
		return hi << 8 | lo;
	}
}
