/*
 * Returns the saved evaluation. After the base response fields it is written and read as a single
 * coded object, and decode casts it back to Evaluation.
 */
package com.solvoria.message.agent;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.Evaluation;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class SaveEvaluationResponse extends ResponseBase

{
    @Override
    public void encode2(IoBuffer buf, CharsetEncoder ce) {
        super.encode2(buf, ce);
        CodecUtils.encodeObject(evaluation, buf, ce);
    }

    @Override
    public void decode(IoBuffer buf, CharsetDecoder cd) {
        super.decode(buf, cd);
        // A null decoded object passes the cast, but any other decoded type throws
        // ClassCastException.
        this.evaluation =(Evaluation) CodecUtils.decodeObject(buf, cd);
    }

    public SaveEvaluationResponse() {
        super();
        this.setMessageCode(MessageCode.SAVE_EVALUATION_RESPONSE);
    }

    @Override
    public String toString() {
        String inf= this.getClass().getSimpleName();

        // The evaluation's text is added only when one is set. The base response text is left out,
        // unlike most other responses here.
        if (evaluation != null){
            inf = inf + " " + evaluation.toString();
        }

        return inf ;
    }


    public Evaluation getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(Evaluation evaluation) {
        this.evaluation = evaluation;
    }

    // serial version
    private static final long serialVersionUID = -1007022532151329442L;

    // returned the evaluation object
    private Evaluation evaluation = null;
}
