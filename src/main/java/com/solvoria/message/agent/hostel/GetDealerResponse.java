/*
 * Reply carrying a single Dealer. encode2 writes the base fields and then the dealer through
 * CodecUtils.encodeObject, and decode reads them back in that same order before casting the
 * decoded object to Dealer.
 */
package com.solvoria.message.agent.hostel;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.Dealer;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetDealerResponse extends ResponseBase {

	/**
	 * Stays null until it is set or decoded, and encode2 passes it to CodecUtils as it is.
	 */
	private Dealer dealer = null;

	public GetDealerResponse() {
		super.setMessageCode(MessageCode.GET_DEALER_RESPONSE);
	}

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		super.encode2(out, encoder);
		CodecUtils.encodeObject(dealer, out, encoder);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder) {
		super.decode(in, decoder);
		// The cast throws ClassCastException if the stream holds an object of another type at this
		// position.
		dealer = (Dealer) CodecUtils.decodeObject(in, decoder);
	}

	@Override
	public String toString() {
		String result = this.getClass().getSimpleName();
		result += super.toString();
		return result;
	}

	public Dealer getDealer() {
		return dealer;
	}

	public void setDealer(Dealer dealer) {
		this.dealer = dealer;
	}
}
