package org.pelrenor.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64DecodeStream intercepts input streams and converts them from Base64 to ASCII on the fly.
 */
public class Base64DecodeStream extends FilterInputStream {

	private byte[] in_buf, mark_in_buf;
	private byte[] out_buf, mark_out_buf;
	private boolean end = false;
	private boolean mark_end = false;
	private int write_count;
	private int mark_write_count;
	private int read_pos;
	private int mark_read_pos;
	private int read_valid;
	private int mark_read_valid;

	public Base64DecodeStream (InputStream in) {
		super(in);
		in_buf = new byte[4];
		mark_in_buf = new byte[4];
		out_buf = new byte[3];
		mark_out_buf = new byte[3];
		// The 4 makes the first read() call fill the buffers, since convert() refills only once
		// read_pos reaches out_buf.length.
		read_pos = 4; // So we don't skip the first set.
	}

	/**
	 * A helper method that takes the general policy that we're certain
	 * if there is an '=' in the incoming stream, it is the end and we must
	 * be done.
	 */
	private void convert () throws IOException {

		int next = 0;

		// If we reached the end earlier this is definitely the end.
		if (end) return;

		// Refill happens only once every decoded byte has been handed out; until then convert()
		// leaves all state alone.
		if (read_pos >= out_buf.length) {
			read_pos = 0;
			// Read 4 values into the input buffer mark the data region.
			write_count = -1;
			for (int i=0; i < 4; i++) {
				next = super.read();
				// A '=' or end of stream leaves that slot unchanged, so write_count ends as the
				// index of the last byte actually stored.
				if (next == (int) '=' || next == -1) {
					continue;
				} else {
					in_buf[i] = (byte) next;
					write_count = i;
				}
			}

			// Convert input buffer into the output buffer.
			if (next != (int) '=' && next != -1) {
				out_buf = Base64Decoder.decode(in_buf[0], in_buf[1], in_buf[2], in_buf[3]);
				return;
			}

			// If we hit an '=', we are at the end.
			end = true;
			// Example: "QQ==" stores two characters, write_count is 1, and the two-argument decode
			// is used.
			switch (write_count) {
				case 0: // We have 6 bits.
					out_buf = Base64Decoder.decode(in_buf[0]);
					return;
				case 1: // We have 12 bits.
					out_buf = Base64Decoder.decode(in_buf[0],in_buf[1]);
					return;
				case 2: // We have 18 bits.
					out_buf = Base64Decoder.decode(in_buf[0], in_buf[1], in_buf[2]);
					return;
				default: // No data left to decode.
					// Setting read_pos past any buffer length makes read() return -1 from now on.
					read_pos = 9999;
			}
		}
	}

	/**
	 * Runs convert() first, so each call may pull up to four bytes from the wrapped stream.
	 */
	public synchronized int read () throws IOException {
		convert();
		if (read_pos < out_buf.length)
			return ((int) (out_buf[read_pos++]) & 255);
		else
			return -1;
	}

	public int read (byte[] b) throws IOException {
		return read(b,0,b.length);
	}

	public int read (byte[] b, int off, int len) throws IOException {
		int n, i;
		if (len <= 0) return 0;
		if (b == null) throw new NullPointerException("Byte array parameter cannot be null");
		for (i = off; i < off+len; i++) {
			if ((n = read()) == -1) break;
			b[i] = (byte) n;
		}
		// Returns the count stored, or -1 only when nothing was read before the end.
		return i==off?-1:i-off;
	}

	public long skip (long l) throws IOException {
		// Skips byte by byte through read(); the count skipped is returned, 0 at the end.
		long i = 0;
		while (i < l && read() != -1) i++;
		return i;
	}

	public int available () throws IOException {
		// Example: 8 encoded bytes available gives 3*8/4 = 6 decoded bytes.
		return (int) Math.ceil((3*in.available()) / 4);
	}

	public void close () throws IOException {
		in.close();
	}

	/**
	 * Copies the decode state along with marking the wrapped stream, so reset() can restore both
	 * and partly used groups replay the same way.
	 */
	public synchronized void mark (int readlimit) {
		in.mark(readlimit);
		mark_in_buf = new byte [in_buf.length];
		System.arraycopy(in_buf,0,mark_in_buf,0,in_buf.length);
		mark_out_buf = new byte [out_buf.length];
		System.arraycopy(out_buf,0,mark_out_buf,0,out_buf.length);
		mark_end = end;
		mark_write_count = write_count;
		mark_read_pos = read_pos;
		mark_read_valid = read_valid;
	}

	public synchronized void reset () throws IOException {
		in.reset();
		in_buf = new byte [mark_in_buf.length];
		System.arraycopy(mark_in_buf,0,in_buf,0,mark_in_buf.length);
		out_buf = new byte [mark_out_buf.length];
		System.arraycopy(mark_out_buf,0,out_buf,0,mark_out_buf.length);
		end = mark_end;
		write_count = mark_write_count;
		read_pos = mark_read_pos;
		read_valid = mark_read_valid;
	}

	public boolean markSupported() {
		return in.markSupported();
	}
}
