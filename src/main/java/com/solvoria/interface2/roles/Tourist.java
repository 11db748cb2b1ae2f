/*
 * Extends Role with a map of evaluations keyed by long id and a set of paid ids. Both are appended
 * to the wire format after every Role field and read back in the same order.
 */
package com.solvoria.interface2.roles;

import com.solvoria.interface2.tourism.Evaluation;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

import org.apache.mina.core.buffer.IoBuffer;

@Entity
public class Tourist extends Role{
	/**
	 * orphanRemoval deletes an Evaluation from the store once its entry leaves this map, including
	 * when copy clears it.
	 */
	@OneToMany(cascade=CascadeType.ALL, orphanRemoval = true)
	private Map<Long, Evaluation> evaluations = new HashMap<Long, Evaluation>();
	@ElementCollection
	private Set<Long> paidIds = new HashSet<Long>();

	@Override
	public void encode2(IoBuffer out, CharsetEncoder charsetEncoder) {
		super.encode2(out, charsetEncoder);
		CodecUtils.encodeObjectMap(evaluations, out, charsetEncoder);
		CodecUtils.encodeLongCollection(paidIds, out);
	}

	@Override
	public void decode(IoBuffer in, CharsetDecoder charsetDecoder) {
		super.decode(in, charsetDecoder);
		CodecUtils.decodeObjectMap(evaluations, in, charsetDecoder);
		CodecUtils.decodeLongCollection(paidIds, in);
	}
	/**
	 * Replaces both collections with the source's contents. Evaluation objects are shared with
	 * role rather than duplicated, and null source collections leave this one empty.
	 */
	public void copy(Tourist role) {
		super.copy(role);
		paidIds.clear();
		if(role.paidIds != null) {
			paidIds.addAll(role.paidIds);
		}
		evaluations.clear();
		if(role.evaluations != null) {
			evaluations.putAll(role.evaluations);
		}
	}
	public void setPaidIds(Set<Long> xys) {
		this.paidIds.clear();
		if(xys != null) {
			this.paidIds.addAll(xys);
		}
	}
	public Map<Long, Evaluation> getEvaluations() {
		return evaluations;
	}

	/**
	 * Returns the live set, so a caller's edits change this tourist directly.
	 */
	public Set<Long> getPaidIds() {
		return paidIds;
	}
}
