/*
 * Embeddable account details that travel inside a Role: login name, role type, names, gender,
 * city, message, email, location, credit and client version. encode2 writes them after the
 * superclass fields in a fixed order that decode mirrors. That wire order differs from the field
 * order (softVersion precedes softVerCode, for example), so both methods must be edited together.
 * Equality and hashing rest only on logonUserName, compared without regard to case.
 */
package com.solvoria.interface2.roles;

import com.solvoria.common.Gender;
import com.solvoria.common.GeoNonPersistentObject;
import com.solvoria.common.RoleType;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.apache.mina.core.buffer.IoBuffer;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.NaturalId;
import org.hibernate.validator.NotNull;

@Embeddable
public class User extends GeoNonPersistentObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Unique natural key. equals and hashCode both dereference it, so it must be non-null before a
	 * User is compared or placed in a hash set.
	 */
	@Column(unique=true)
	@NaturalId
	@NotNull
	private String logonUserName;
	@Enumerated(EnumType.STRING)
	@NotNull
	private RoleType roleType;

	@Column(nullable=false)
	@Index(name="Idx_PersonName")
	private String personName;

	/**
	 * Persisted only; neither encode2 nor decode touches it, so a decoded User keeps whatever
	 * password it already held.
	 */
	@Column(nullable=false)
	private String password;
	@Enumerated(EnumType.STRING)
	@NotNull
	private Gender gender;
	private String currentCity;
	private String individualMessage;

	private String email;
	/**
	 * Null until set or decoded; Role exposes it through its own location accessors.
	 */
	@Embedded
	private Gps currentLocation = null;
	/**
	 * Written last in the stream as a fixed four-byte int.
	 */
	private int credit;
	@Column(nullable=false)
	private int softVerCode;
	@Column(nullable=false)
	private String softVersion;

	@Override
	public void encode2(IoBuffer out, CharsetEncoder charsetEncoder) {
		super.encode2(out, charsetEncoder);
		CodecUtils.encodeString(out, logonUserName, charsetEncoder);
		CodecUtils.encodeEnum(roleType, out);
		CodecUtils.encodeString(out, personName, charsetEncoder);
		CodecUtils.encodeEnum(gender, out);
		CodecUtils.encodeString(out, currentCity, charsetEncoder);
		CodecUtils.encodeString(out, individualMessage, charsetEncoder);
		CodecUtils.encodeString(out, softVersion, charsetEncoder);
		out.putInt(softVerCode);
		CodecUtils.encodeString(out, email, charsetEncoder);
		CodecUtils.encodeObject(currentLocation, out, charsetEncoder);
		out.putInt(credit);
	}

	/**
	 * Reads back in the exact order of encode2. Reordering only one side shifts every later field;
	 * for example, reading softVerCode before softVersion would take string bytes as the int.
	 */
	@Override
	public void decode(IoBuffer in, CharsetDecoder charsetDecoder) {
		super.decode(in, charsetDecoder);
		logonUserName = CodecUtils.decodeString(in, charsetDecoder);
		roleType = CodecUtils.decodeEnum(in, RoleType.class);
		personName = CodecUtils.decodeString(in, charsetDecoder);
		gender  = CodecUtils.decodeEnum(in, Gender.class);
		currentCity = CodecUtils.decodeString(in, charsetDecoder);
		individualMessage = CodecUtils.decodeString(in, charsetDecoder);
		softVersion = CodecUtils.decodeString(in, charsetDecoder);
		softVerCode = in.getInt();
		email = CodecUtils.decodeString(in, charsetDecoder);
		currentLocation = (Gps) CodecUtils.decodeObject(in, charsetDecoder);
		credit = in.getInt();
	}
	/**
	 * Takes every field that encode2 writes. The currentLocation reference is shared rather than
	 * duplicated.
	 */
	public void copy(User object) {
		logonUserName = object.logonUserName;
		personName = object.personName;
		roleType = object.roleType;
		gender = object.gender;
		currentCity = object.currentCity;
		individualMessage = object.individualMessage;
		softVerCode = object.softVerCode;
		softVersion = object.softVersion;
		email = object.email;
		currentLocation = object.currentLocation;
		credit = object.credit;
	}

	/**
	 * Compares only logon names, ignoring case, so "Alice" and "ALICE" count as one user whatever
	 * their other fields hold.
	 */
	@Override
	public boolean equals(Object other) {
		boolean result;
		if(this == other) {
			result = true;
		}else if(!(other instanceof User)) {
			result = false;
		}else {
			User o = (User) other;
			result = this.getLogonUserName().equalsIgnoreCase(o.getLogonUserName());
		}
		return result;
	}
	/**
	 * For example, "Alice" and "ALICE" both fold to "alice" before hashing.
	 */
	@Override
	public int hashCode() {
		// Case-folded as equalsIgnoreCase compares, so equal users hash alike.
		return this.getLogonUserName().toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
	}
	public RoleType getRoleType() {
		return roleType;
	}
	public void setRoleType(RoleType roleType) {
		this.roleType = roleType;
	}
	public String getLogonUserName() {
		return logonUserName;
	}
	public void setLogonUserName(String logonUserName) {
		this.logonUserName = logonUserName;
	}

	public String getPersonName() {
		return personName;
	}
	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public Gender getGender() {
		return gender;
	}
	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public String getCurrentCity() {
		return currentCity;
	}
	public void setCurrentCity(String city) {
		this.currentCity = city;
	}
	public String getIndividualMessage() {
		return individualMessage;
	}
	public void setIndividualMessage(String individualMessage) {
		this.individualMessage = individualMessage;
	}
	public String getSoftVersion() {
		return softVersion;
	}
	public void setSoftVersion(String softVersion) {
		this.softVersion = softVersion;
	}
	public int getSoftVerCode() {
		return softVerCode;
	}
	public void setSoftVerCode(int softVerCode) {
		this.softVerCode = softVerCode;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public Gps getCurrentLocation() {
		return currentLocation;
	}
	public void setCurrentLocation(Gps currentLocation) {
		this.currentLocation = currentLocation;
	}
	public int getCredit() {
		return credit;
	}
	public void setCredit(int credit) {
		this.credit = credit;
	}
}
