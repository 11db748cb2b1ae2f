/*
 * Ping with no payload. The wire format is just the message base's, and the constructor sets the
 * ping request code. Unlike PingResponse, toString prints only the class name.
 */
package com.solvoria.message.agent;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Ping request message without payload.
 */
public class PingRequest extends MessageBase

{
    @Override
    public void encode2(IoBuffer buf, CharsetEncoder ce) {
        super.encode2(buf, ce);
    }

    @Override
    public void decode(IoBuffer buf, CharsetDecoder cd) {
        super.decode(buf, cd);
    }

    public PingRequest() {
        super();
        this.setMessageCode(MessageCode.PING_REQUEST);
    }

    @Override
    public String toString() {
        String inf= this.getClass().getSimpleName();
        return inf;
    }
}
