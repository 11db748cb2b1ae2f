/*
 * Carries one evaluation id as a request. After the base request fields, encode2 appends the id as
 * an 8-byte long and decode reads it back from the same place. Both methods must call the
 * superclass first so the offsets on both sides match.
 */
package com.solvoria.message.agent;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class DeleteEvaluationRequest extends RequestBase

{
    @Override
    public void encode2(IoBuffer buf, CharsetEncoder ce) {
        super.encode2(buf, ce);
        buf.putLong(evId);
    }

    @Override
    public void decode(IoBuffer buf, CharsetDecoder cd) {
        super.decode(buf, cd);
        this.evId = buf.getLong();
    }

    public DeleteEvaluationRequest() {
        super();
        // Set after super() so that every new instance carries the delete-evaluation code.
        this.setMessageCode(MessageCode.DELETE_EVALUATION_REQUEST);
    }

    @Override
    public String toString() {
        // Unlike most responses here, this leaves out the base text, and it prints the id even
        // when it is still 0.
        String inf= this.getClass().getSimpleName() + " evaluation:" + evId;

        return inf;
    }


    // serial version
    private static final long serialVersionUID = 944968228623472753L;

    // evaluation id
    private long evId = 0;


    public long getEvId() {
        return evId;
    }

    public void setEvId(long evId) {
        this.evId = evId;
    }

}
