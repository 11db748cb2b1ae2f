/*
 * Reply with no fields of its own: encode2 and decode only call the ResponseBase versions, so the
 * body on the wire is the base layout.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class BookSceneryTicketResponse extends ResponseBase {

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
	}

	public BookSceneryTicketResponse() {
		super.setMessageCode(MessageCode.BOOK_SCENERY_RESPONSE);
	}

	@Override
	public String toString() {
		// The class name goes first so a log line names the message type before the base fields.
		String result = this.getClass().getSimpleName();
		result += super.toString();
		return result;
	}

}
