/*
 * Acknowledges a location change notification and adds no fields of its own. Encode, decode and
 * toString all defer to the acknowledgement base, and only the message code set in the constructor
 * sets it apart.
 */
package com.solvoria.message.agent;

import com.solvoria.common.AckBase;
import com.solvoria.common.MessageCode;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Feed back of location change notify message
 */
public class LocationChangeAck extends AckBase

{
    @Override
    public void encode2(IoBuffer buf, CharsetEncoder ce) {
        super.encode2(buf, ce);
    }

    @Override
    public void decode(IoBuffer buf, CharsetDecoder cd) {
        super.decode(buf, cd);
    }

    public LocationChangeAck() {
        super();
        this.setMessageCode(MessageCode.LOCATION_CHANGE_ACK);
    }

    @Override
    public String toString() {
        String inf= this.getClass().getSimpleName();
        // The base text follows the class name directly.
        return inf + super.toString();
    }


    // serial version
    private static final long serialVersionUID = -1007022532151329442L;
}
