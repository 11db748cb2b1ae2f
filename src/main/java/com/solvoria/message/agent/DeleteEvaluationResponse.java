/*
 * Answers a delete-evaluation request and adds no fields of its own. Encoding and decoding are
 * entirely the base response's, and only the message code set in the constructor tells this class
 * apart on the wire.
 */
package com.solvoria.message.agent;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class DeleteEvaluationResponse extends ResponseBase

{
    @Override
    public void encode2(IoBuffer buf, CharsetEncoder ce) {
        super.encode2(buf, ce);
    }

    @Override
    public void decode(IoBuffer buf, CharsetDecoder cd) {
        super.decode(buf, cd);
    }

    public DeleteEvaluationResponse() {
        super();
        this.setMessageCode(MessageCode.DELETE_EVALUATION_RESPONSE);
    }

    @Override
    public String toString() {
        String inf= this.getClass().getSimpleName();
        // The base response's text follows the class name directly, with no separator.
        return inf + super.toString();
    }


    // serial version
    private static final long serialVersionUID = -6350422504783387910L;
}
