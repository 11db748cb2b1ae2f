/*
 * Stand-in for CompressionFilter of the mina-filter-compression artifact, which cannot be had here.
 * A working replacement on mina-core: zlib (java.util.zip) on the bytes of each session, one deflate
 * stream for what is written and one inflate stream for what is read, both kept as session
 * attributes. Each write ends with a sync flush, so every message can be inflated whole on arrival.
 * The same filter serves client and server sessions.
 */
package org.apache.mina.filter.compression;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;

public class CompressionFilter extends IoFilterAdapter {
	private static final AttributeKey DEFLATER = new AttributeKey(CompressionFilter.class, "deflater");
	private static final AttributeKey INFLATER = new AttributeKey(CompressionFilter.class, "inflater");

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
		if (!(message instanceof IoBuffer)) {
			nextFilter.messageReceived(session, message);
			return;
		}
		IoBuffer in = (IoBuffer) message;
		byte[] input = new byte[in.remaining()];
		in.get(input);
		Inflater inflater = (Inflater) session.getAttribute(INFLATER);
		if (inflater == null) {
			inflater = new Inflater();
			session.setAttribute(INFLATER, inflater);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		synchronized (inflater) {
			inflater.setInput(input);
			int n;
			while ((n = inflater.inflate(chunk)) > 0) {
				out.write(chunk, 0, n);
			}
		}
		// a read may end inside a compressed block: then nothing is passed on until the rest comes
		if (out.size() > 0) {
			nextFilter.messageReceived(session, IoBuffer.wrap(out.toByteArray()));
		}
	}

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
		Object message = writeRequest.getMessage();
		if (!(message instanceof IoBuffer) || !((IoBuffer) message).hasRemaining()) {
			nextFilter.filterWrite(session, writeRequest);
			return;
		}
		IoBuffer in = (IoBuffer) message;
		byte[] input = new byte[in.remaining()];
		in.get(input);
		Deflater deflater;
		synchronized (session) {
			deflater = (Deflater) session.getAttribute(DEFLATER);
			if (deflater == null) {
				deflater = new Deflater();
				session.setAttribute(DEFLATER, deflater);
			}
		}
		// deflating and queueing stay together, so the stream reaches the wire in the order it was made
		synchronized (deflater) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			deflater.setInput(input);
			int n;
			do {
				n = deflater.deflate(chunk, 0, chunk.length, Deflater.SYNC_FLUSH);
				out.write(chunk, 0, n);
			} while (n == chunk.length);
			// the request keeps its original message, which messageSent reports to the handler
			writeRequest.setMessage(IoBuffer.wrap(out.toByteArray()));
			nextFilter.filterWrite(session, writeRequest);
		}
	}

	@Override
	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception {
		Deflater deflater = (Deflater) session.removeAttribute(DEFLATER);
		if (deflater != null) {
			synchronized (deflater) {
				deflater.end();
			}
		}
		Inflater inflater = (Inflater) session.removeAttribute(INFLATER);
		if (inflater != null) {
			synchronized (inflater) {
				inflater.end();
			}
		}
		nextFilter.sessionClosed(session);
	}
}
