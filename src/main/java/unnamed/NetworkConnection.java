/*
 * Sends and receives length-prefixed, scrambled packets over a stream connection that the first
 * send opens on a background thread. Queued outgoing packets are encrypted and written by a writer
 * thread once connected. A reader thread either copies raw chunks into a ByteBuffer, cut into
 * frames later by dispatchMessages (framed mode), or reads whole packets itself. Incoming packets
 * are decrypted, unpacked when flagged, queued, and handed by dispatchMessages to
 * ResourceStore.handlePacket in arrival order. Errors in either thread and bad checksums close the
 * connection.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class NetworkConnection implements Runnable {

	private String url;
	private StreamConnection connection;
	public ReaderLoop readerThread;
	private Vector incoming = new Vector();
	public WriterLoop writerThread;
	private Vector outgoing = new Vector();
	public DataInputStream input;
	public DataOutputStream output;
	public static int writeCount;
	public static int readCount;
	private boolean framed = false;
	public ByteBuffer buffer = new ByteBuffer();
	private byte state = STATE_UNCONNECTED;
	private static Unpacker unpacker = new Unpacker();
	/**
	 * Per-direction counters, reset by connect, each advanced once per packet to derive that
	 * packet's byte key.
	 */
	private int sendCounter = 16364413;
	private int receiveCounter = 16364413;
	private static final byte STATE_UNCONNECTED = 0;
	private static final byte STATE_CONNECTING = 1;
	private static final byte STATE_CONNECTED = 2;
	private static final byte STATE_CLOSED = 3;


	public NetworkConnection(String url, boolean framed) {
		super();
		this.state = STATE_UNCONNECTED;
		this.url = url;
		this.framed = framed;
	}

	public final void run() {
		connect();
	}

	public final boolean isClosed() {
		if (state == STATE_CLOSED)
			return true;
		else
			return false;
	}

	private void connect() {
		// The writer only sends in CONNECTED, so packets queued before this finishes go out once
		// it does; an open failure leaves the state CLOSED.
		this.state = STATE_CONNECTING;
		try {
			sendCounter = 16364413;
			receiveCounter = 16364413;
			connection = ((StreamConnection) Connector.open(this.url,
					Connector.READ_WRITE, true));
			input = ((InputConnection) connection).openDataInputStream();
			output = ((OutputConnection) connection).openDataOutputStream();
			this.readerThread = new ReaderLoop();
			this.writerThread = new WriterLoop();
		} catch (IOException e) {
			e.printStackTrace();
			close();
			return;
		}
		this.state = STATE_CONNECTED;
	}

	/**
	 * Stopping a loop only clears its thread field, so it exits at its next loop check; stream
	 * errors are ignored, and CLOSED is never reopened by send, which connects only from
	 * UNCONNECTED.
	 */
	public final synchronized void close() {
		if (writerThread != null) {
			writerThread.stop();
			writerThread = null;
		}
		if (readerThread != null) {
			readerThread.stop();
			readerThread = null;
		}
		if (input != null) {
			try {
				input.close();
			} catch (IOException e)
			{
			}
			input = null;
		}
		if (output != null) {
			try {
				output.close();
			} catch (IOException e)
			{
			}
			output = null;
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e)
			{
			}
			connection = null;
		}
		this.state = STATE_CLOSED;
	}

	public final void dispatchMessages() throws IOException {

		// Framed input is cut into packets here, on the caller's thread; each packet is removed
		// only after handlePacket returns, so a throwing handler leaves it at the head.
		if (framed) {
			parseFrames();
		}
		for (; incoming.size() > 0; incoming.removeElementAt(0)) {
			ResourceStore.handlePacket((byte[]) incoming.elementAt(0));
		}

	}

	public final synchronized void send(int tag, String str) {
		if (state == STATE_UNCONNECTED) {
			this.state = STATE_CONNECTING;
			this.outgoing.removeAllElements();
			this.incoming.removeAllElements();
			new Thread(this).start();
		}
		try {
			enqueue(tag, str);
		} catch (Exception e) {
		}
	}


	/**
	 * Reads at most 1000 already-available bytes, copies exactly the count read into the buffer,
	 * treats end of stream as an error, and pauses 100 ms after each read.
	 */
	private void readChunk() throws IOException {

		if (state == STATE_CONNECTED) {
			if (input.available() <= 0)
				return;

			byte buf[] = new byte[1000];
			int count;
			if ((count = input.read(buf)) > 0) {
				byte temp[] = new byte[count];
				System.arraycopy(buf, 0, temp, 0, temp.length);
				buffer.append(temp);
			}
			if (count == -1)
				throw new IOException();

			try {
			Thread.sleep(100);
			} catch (InterruptedException e)
			{
			}

		}
	}

	// Frames are a two-byte big-endian length followed by the encrypted payload.
	private void parseFrames() throws IOException {
		// A frame is two length bytes plus that many payload bytes; header 0x01 0x02 means 258, so
		// 260 bytes must be available before anything is consumed.
		while (buffer.available() > 2) {
			readCount += 1;
			int length = (buffer.peekByte(0) << 8) | buffer.peekByte(1);
			if (buffer.available() < length + 2) {
				return;
			}
			buffer.readByte();
			buffer.readByte();
			byte incomingData[] = new byte[length];
			for (int i = 0; i < incomingData.length; i++) {
				incomingData[i] = (byte)buffer.readByte();
			}

			incomingData = decrypt(incomingData);
			// After decryption the first byte is a flag; 1 means the rest is packed and must go
			// through the Unpacker.
			boolean isCompressed = incomingData[0] == 1;
			byte buf[] = new byte[incomingData.length - 1];
			System.arraycopy(incomingData, 1, buf, 0, buf.length);
			if (isCompressed) {
				buf = unpacker.unpack(buf);
			}
			incoming.addElement(buf);
		}
	}

	/**
	 * Unframed mode reads the 2-byte length, skips non-positive ones, then loops until the whole
	 * payload arrives; with nothing available it sleeps 100 ms.
	 */
	private void readPacket() throws IOException {
		if (!isClosed() && input.available() > 0) {
			readCount += 1;
			short n = input.readShort();
			if (n <= 0)
				return;

			byte bytes[] = new byte[n];
			for (int offset = 0; bytes.length - offset != 0;) {
				offset += input.read(bytes, offset, bytes.length - offset);
			}
			bytes = decrypt(bytes);
			boolean isCompressed = bytes[0] == 1;
			byte buf[] = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, buf, 0, buf.length);
			if (isCompressed) {
					buf = unpacker.unpack(buf);
			}

			incoming.addElement(buf);

		} else {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e)
			{
			}
		}
	}


	private void writePending() throws IOException {

		// Each packet is written as a 2-byte length then the encrypted bytes, removed from the
		// queue after it is written, and flushed individually.
		if (state == STATE_CONNECTED)
			while (outgoing.size() > 0) {
				writeCount += 1;

				byte bytes[] = (byte[]) outgoing.elementAt(0);
				bytes = encrypt(bytes);
				output.writeShort(bytes.length);
				output.write(bytes);
				outgoing.removeElementAt(0);
				output.flush();
			}
	}

	/**
	 * Layout: 4-byte big-endian tag, then either writeUTF text (2-byte length plus modified UTF-8)
	 * or, for null text, the bytes loadResource returns for the tag.
	 */
	private void enqueue(int tag, String text) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeInt(tag);
		if (text != null)
			dos.writeUTF(text);
		else {
			dos.write(ResourceStore.loadResource(tag));
		}
		outgoing.addElement(os.toByteArray());
		dos.close();
		os.close();
	}

	// Scrambles each byte with a key derived from the send counter and prepends a checksum byte.
	private byte[] encrypt(byte buf[]) {
		if (buf == null) {
			return null;
		}
		// The counter stays positive, wrapping from Integer.MAX_VALUE to its start value; the key
		// complements its low byte, e.g. counter % 256 of 3 gives 252.
		sendCounter += 1;
		if (sendCounter == Integer.MAX_VALUE)
			sendCounter = 16364413;
		// The checksum sums the original signed bytes while each is scrambled in place, so the
		// caller's array is overwritten; the result is checksum first, then payload, both under
		// one key.
		int sum = 0;
		byte key = (byte)(~(sendCounter % 256) & 0xff);
		for (int i = 0; i < buf.length; i++) {
			sum += buf[i];
			buf[i] = encryptByte(buf[i], key);
		}
		byte checksum = (byte)((sum % 256) & 0xff);
		byte[] result = new byte[buf.length + 1];
		System.arraycopy(buf, 0, result, 1, buf.length);

		result[0] = encryptByte(checksum, key);
		return result;
	}

	// Reverses encrypt(); closes the connection and fails when the checksum byte does not match.
	private byte[] decrypt(byte buf[]) throws IOException {
		if (buf == null)
			return null;
		receiveCounter += 1;
		if (receiveCounter == Integer.MAX_VALUE)
			receiveCounter = 16364413;
		int sum = 0;
		byte key = (byte)(~(receiveCounter % 256) & 0xff);
		// Payload bytes are unscrambled in place and summed as in encrypt, then compared with the
		// unscrambled byte at index 0.
		for (int i = 1; i < buf.length; i++) {
		  buf[i] = decryptByte(buf[i], key);
		  sum += buf[i];
		}
		buf[0] = decryptByte(buf[0], key);
		byte checksum = (byte)((sum % 256) & 0xff);
		if (buf[0] != checksum) {
			close();
			throw new IOException();
		}
		byte[] result = new byte[buf.length - 1];
		System.arraycopy(buf, 1, result, 0, buf.length - 1);
		return result;
	}

	/**
	 * Adds the key modulo 256, complements the low 8 bits, then XORs with the key shifted left one
	 * bit; a 10 with key 5 gives 15, 240, then 250.
	 */
	private static byte encryptByte(byte a, byte b) {
		int m = a & 0xFF;
		int s = m + b;

		int result = s % 256;
		byte inverted = (byte)(~(result & 0xff) & 0xff);
		return (byte)((inverted ^ b << 1) & 0xff);
	}

	/**
	 * Undoes encryptByte in reverse order; 250 with key 5 gives 240 after the XOR, 15 after
	 * complementing, then 10 after subtracting the key.
	 */
	private static byte decryptByte(byte a, byte b) {
		a = (byte)((a ^ b << 1) & 0xff);
		a = (byte)(~a & 0xff);
		int m = a & 0xFF;

		int s = m + 256 - b;
		int result = s % 256;
		return (byte)(result & 0xff);
	}

	public static boolean isFramed(NetworkConnection connection)
	{
		return connection.framed;
	}

	public static void writePendingOf(NetworkConnection connection) throws IOException
	{
		connection.writePending();
	}

	public static void readChunkOf(NetworkConnection connection) throws IOException
	{
		connection.readChunk();
	}

	public static void readPacketOf(NetworkConnection connection) throws IOException
	{
		connection.readPacket();
	}

	// Polls the connection for incoming data on its own thread until stopped.
	final class ReaderLoop implements Runnable {
		private Thread thread;
		private final NetworkConnection owner;


		ReaderLoop() {
			owner = NetworkConnection.this;
			thread = new Thread(this);
			thread.start();
		}

		/**
		 * Run loops only while this field is its own thread, so clearing it ends the loop at the
		 * next check.
		 */
		public final void stop() {
			thread = null;
		}

		public final void run() {
			Thread me = Thread.currentThread();
			while (me == thread) {
				try {
					if (NetworkConnection.isFramed(owner)) {
						NetworkConnection.readChunkOf(owner);
					} else {
						NetworkConnection.readPacketOf(owner);
					}
					Thread.yield();
				} catch (Exception e) {
					// Closing the owner also stops this loop.
					owner.close();
				}
			}
		}
	}

	// Flushes queued outgoing packets on its own thread until stopped.
	final class WriterLoop implements Runnable {
		private Thread thread;
		private final NetworkConnection owner;


		WriterLoop() {
			owner = NetworkConnection.this;
			thread = new Thread(this);
			thread.start();
		}

		public final void stop() {
			thread = null;
		}

		public final void run() {
			Thread me = Thread.currentThread();
			while (me == thread) {
				try {
					NetworkConnection.writePendingOf(owner);
					// Waits up to 100 ms on its own monitor between queue drains.
					synchronized (this) {
						this.wait(100);
					}
				} catch (Exception e) {
					owner.close();
				}
			}
		}
	}
}
