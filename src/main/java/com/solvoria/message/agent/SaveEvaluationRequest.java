/*
 * Sends one evaluation to be saved. After the base request fields, encode2 writes the evaluation
 * through the CodecUtils object encoding, and decode reads it back and casts it to Evaluation.
 */
package com.solvoria.message.agent;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;
import com.solvoria.interface2.tourism.Evaluation;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class SaveEvaluationRequest extends RequestBase

{
    public SaveEvaluationRequest() {
        super();
        this.setMessageCode(MessageCode.SAVE_EVALUATION_REQUEST);
    }

    @Override
    public void encode2(IoBuffer buf, CharsetEncoder ce) {
        super.encode2(buf, ce);
        CodecUtils.encodeObject(ev, buf, ce);
    }

    @Override
    public void decode(IoBuffer buf, CharsetDecoder cd) {
        super.decode(buf, cd);
        // A null decoded object passes the cast, but any decoded type other than Evaluation throws
        // ClassCastException.
        this.ev =(Evaluation) CodecUtils.decodeObject(buf, cd);
    }

    @Override
    public String toString() {
        // Prints only the class name: neither the evaluation nor the base text appears.
        String inf= this.getClass().getSimpleName();

        return inf ;
    }


    // serial version
    private static final long serialVersionUID = -4076243626803112616L;

    // the evuation object to be saved
    private Evaluation ev = null;


    public Evaluation getEv() {
        return ev;
    }

    public void setEv(Evaluation ev) {
        this.ev = ev;
    }

}
