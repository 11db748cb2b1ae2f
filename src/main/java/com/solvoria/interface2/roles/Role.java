/*
 * Persists an account role that carries an embedded User, a set of long ids (xiaoyaos) and an
 * embedded RoleSettings. It streams these over a MINA IoBuffer after the superclass fields, so
 * encode2 and decode must keep the same field order. The city and location accessors delegate to
 * user, so user must be set before they are called.
 */
package com.solvoria.interface2.roles;

import com.solvoria.common.ObjectType;
import com.solvoria.common.Permission;
import com.solvoria.common.RoleType;
import com.solvoria.interface2.tourism.GeoPersistentObject;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.hibernate.validator.NotNull;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public class Role extends GeoPersistentObject{
	public static final int VERSION = 1;
	private static final Logger logger = Logger.getLogger(Role.class);
	@Embedded
	@NotNull
	private User user;
	@ElementCollection
	private Set<Long> xiaoyaos = new HashSet<Long>();
	@Embedded
	private RoleSettings settings = new RoleSettings();
	
	/**
	 * Sets the object type to E_Role on construction. Subclasses such as Tourist run this
	 * constructor too, so they start with the same type.
	 */
	public Role() {
		super.setObjectType(ObjectType.E_Role);
	}
	
	@Override
	public void encode2(IoBuffer out, CharsetEncoder charsetEncoder) {
		super.encode2(out, charsetEncoder);
		CodecUtils.encodeObject(user, out, charsetEncoder);
		CodecUtils.encodeLongCollection(xiaoyaos, out);
		CodecUtils.encodeObject(settings, out, charsetEncoder);
	}
	/**
	 * Reads in the exact order encode2 writes. The existing xiaoyaos set is handed to the codec to
	 * fill rather than replaced by a new one.
	 */
	@Override
	public void decode(IoBuffer in, CharsetDecoder charsetDecoder) {
		super.decode(in, charsetDecoder);
		user = (User) CodecUtils.decodeObject(in, charsetDecoder);
		CodecUtils.decodeLongCollection(xiaoyaos, in);
		settings = (RoleSettings) CodecUtils.decodeObject(in, charsetDecoder);
	}
	/**
	 * Returns this role's own persistent id, not a field of the embedded user.
	 */
	public long getUserId() {
		return getPersistentId();
	}
	/**
	 * Ids are copied into this role's own set, and a null source set just empties it. Settings, by
	 * contrast, ends up shared by reference with newRole. user must be non-null here.
	 */
	public void copy(Role newRole) {
		super.copy(newRole);
		user.copy(newRole.user);
		xiaoyaos.clear();
		if(newRole.xiaoyaos != null) {
			xiaoyaos.addAll(newRole.xiaoyaos);
		}
		settings = newRole.settings;
	}
	/**
	 * Admins get every permission. Any other role type gets create and retrieve only; update,
	 * delete and any other constant yield false. A null perm throws for non-admins, because
	 * switching on a null enum raises NullPointerException.
	 */
	public boolean hasPermission(Permission perm) {
		logger.debug("hasPermission "+perm);
		boolean result;
		if(user.getRoleType() == RoleType.E_Role_Admin) {
			result = true;
		}else {
			result = false;
			switch (perm) {
			case E_PERMISSION_CREATE:
			case E_PERMISSION_RETRIEVE:
				result = true;
				break;
			case E_PERMISSION_DELETE:
			case E_PERMISSION_UPDATE:
				break;
			}
		}
		return result;
	}
	public String getCurrentCity() {
		return this.user.getCurrentCity();
	}
	public void setCurrentCity(String currentCity) {
		this.user.setCurrentCity(currentCity);
	}
	public Gps getCurrentLocation() {
		return this.user.getCurrentLocation();
	}
	public void setCurrentLocation(Gps currentLocation) {
		this.user.setCurrentLocation(currentLocation);
	}
	/**
	 * Copies into the existing set, so later changes to xys do not reach this role; null leaves it
	 * empty.
	 */
	public void setXiaoyaos(Set<Long> xys) {
		this.xiaoyaos.clear();
		if(xys != null) {
			this.xiaoyaos.addAll(xys);
		}
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public RoleSettings getSettings() {
		return settings;
	}
	public void setSettings(RoleSettings settings) {
		this.settings = settings;
	}
	public Set<Long> getXiaoyaos() {
		return xiaoyaos;
	}
}
