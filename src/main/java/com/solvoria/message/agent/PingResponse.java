/*
 * Answer to a ping, with no payload of its own. The wire format is just the message base's, and
 * the ping response code set in the constructor is what distinguishes it.
 */
package com.solvoria.message.agent;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class PingResponse extends MessageBase

{
    @Override
    public void encode2(IoBuffer buf, CharsetEncoder ce) {
        super.encode2(buf, ce);
    }

    @Override
    public void decode(IoBuffer buf, CharsetDecoder cd) {
        super.decode(buf, cd);
    }

    public PingResponse() {
        super();
        this.setMessageCode(MessageCode.PING_RESPONSE);
    }

    @Override
    public String toString() {
        String inf= this.getClass().getSimpleName();
        // Appends the message base's text straight after the class name.
        return inf + super.toString();
    }


    // serial version
    private static final long serialVersionUID = -6350422504783387910L;
}
