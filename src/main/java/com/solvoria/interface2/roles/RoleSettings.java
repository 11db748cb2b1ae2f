/*
 * Holds per-role settings, at present a single long id, and writes it to the buffer after the
 * superclass fields. decode reads it back from the same position.
 */
package com.solvoria.interface2.roles;

import com.solvoria.common.GeoNonPersistentObject;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import javax.persistence.MappedSuperclass;

import org.apache.mina.core.buffer.IoBuffer;

@MappedSuperclass
public class RoleSettings extends GeoNonPersistentObject{
	/**
	 * Zero until set or decoded; sent as a fixed eight-byte long.
	 */
	private long currentBroadcastNotificationId;

	@Override
	public void encode2(IoBuffer out, CharsetEncoder charsetEncoder) {
		super.encode2(out, charsetEncoder);
		out.putLong(currentBroadcastNotificationId);
	}
	
	@Override
	public void decode(IoBuffer in, CharsetDecoder charsetDecoder) {
		super.decode(in, charsetDecoder);
		currentBroadcastNotificationId = in.getLong();
	}

	public long getCurrentBroadcastNotificationId() {
		return currentBroadcastNotificationId;
	}

	public void setCurrentBroadcastNotificationId(
			long currentBroadcastNotificationId) {
		this.currentBroadcastNotificationId = currentBroadcastNotificationId;
	}
}
