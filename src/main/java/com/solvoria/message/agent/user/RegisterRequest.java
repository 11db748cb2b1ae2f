/*
 * Carries the data for a new account: a user ID, a numeric software version code, gender and role
 * enums, and six strings for password, logon name, version text, person name, email and home
 * address. The fields follow the base request fields in a fixed order with no tags, so encode2 and
 * decode must stay in lockstep. A new field has to be appended at the same position in both.
 * toString lists only the non-null fields and masks the password.
 */
package com.solvoria.message.agent.user;

import com.solvoria.common.Gender;
import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;
import com.solvoria.common.RoleType;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 用户注册请求
 *
 */
public class RegisterRequest extends RequestBase {

	private static final long serialVersionUID = -4076243626803112616L;

	@Override
	public void encode2(IoBuffer out, CharsetEncoder encoder) {
		 super.encode2(out, encoder);
		 // Fixed-width numbers go first: eight bytes of user ID, then four bytes of version code,
		 // before the enums and strings.
		 out.putLong(userId);
		 out.putInt(softVerCode);
		 CodecUtils.encodeEnum(this.gender, out);
		 CodecUtils.encodeEnum(this.role, out);
		 // The string order here is password, logon name, version, person name, email, home
		 // address. Decode reads them in exactly this order, so reordering one side alone silently
		 // swaps values between fields.
		 CodecUtils.encodeString(out, password, encoder);
		 CodecUtils.encodeString(out, logonUserName, encoder);
		 CodecUtils.encodeString(out, softversion, encoder);
		 CodecUtils.encodeString(out, personName, encoder);
		 CodecUtils.encodeString(out, email, encoder);
		 CodecUtils.encodeString(out, homeAddress, encoder);
	}
	
	@Override
	public void decode(IoBuffer in, CharsetDecoder decoder){
		super.decode(in, decoder);
		this.userId=in.getLong();
		this.softVerCode=in.getInt();
		this.gender=CodecUtils.decodeEnum(in, Gender.class);
		this.role=CodecUtils.decodeEnum(in, RoleType.class);
		this.password=CodecUtils.decodeString(in, decoder);
		this.logonUserName=CodecUtils.decodeString(in, decoder);
		this.softversion=CodecUtils.decodeString(in, decoder);
		this.personName=CodecUtils.decodeString(in, decoder);
		this.email=CodecUtils.decodeString(in, decoder);
		this.homeAddress=CodecUtils.decodeString(in, decoder);
	}
	
	@Override
	public String toString() {
		// The ID and version code are always printed because primitives cannot be null; an unset
		// request shows Id 0 and version code 0.
		String str=this.getClass().getSimpleName()+" Id "+this.userId 
				+", version code: "+this.softVerCode;
		if(this.gender!=null)
			str+=", gender "+this.gender.toString();
		if(role!=null)
			str+=",role: "+role.toString();
		if(this.password!=null)
			str+=",password: ***";
		if(this.logonUserName!=null)
			str+=",logon username "+this.logonUserName;
		if(this.softversion!=null)
			str+=",softver "+this.softversion;
		if(this.personName!=null)
			str+=",name: "+this.personName;
		if(this.email!=null)
			str+=",email: "+this.email;
		if(this.homeAddress!=null)
			str+=",home address: "+homeAddress;
		return str;
	}	
	
	public RegisterRequest() {
		super.setMessageCode(MessageCode.REGISTER_REQUEST);
	}

	private Gender gender;
	private RoleType role;
	/**
	 * softVerCode is a numeric version sent as an int, separate from the softversion text.
	 */
	private int softVerCode;
	private String password, softversion;
	private String email, homeAddress, logonUserName, personName;
	private long userId;


	
	
	/**
	 * Overrides the base accessors, so base-class code using getUserId or setUserId reads and
	 * writes this field.
	 */
	@Override
    public long getUserId() {
        return userId;
    }

    @Override
    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public RoleType getRole() {
		return role;
	}

	public void setRole(RoleType role) {
		this.role = role;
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

	public String getSoftversion() {
		return softversion;
	}

	public void setSoftversion(String softversion) {
		this.softversion = softversion;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getHomeAddress() {
		return homeAddress;
	}

	public void setHomeAddress(String homeAddress) {
		this.homeAddress = homeAddress;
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
}
