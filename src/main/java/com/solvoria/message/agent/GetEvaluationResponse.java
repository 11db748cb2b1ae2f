/*
 * Returns a score for the evaluated object together with the matching evaluations. After the base
 * response fields, the score goes out as a 4-byte int and the evaluation set goes through the
 * CodecUtils collection encoding. decode reads them back in the same order and passes the existing
 * set to the collection decoder rather than creating a new one.
 */
package com.solvoria.message.agent;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.interface2.tourism.Evaluation;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;

public class GetEvaluationResponse extends ResponseBase

{
    public GetEvaluationResponse() {
        super();
        this.setMessageCode(MessageCode.GET_EVALUATION_RESPONSE);
    }

    @Override
    public void encode2(IoBuffer buf, CharsetEncoder ce) {
        super.encode2(buf, ce);
        buf.putInt(this.evaluatedScore);
        CodecUtils.encodeObjectCollection(evs, buf, ce, false);
    }

    @Override
    public void decode(IoBuffer buf, CharsetDecoder cd) {
        super.decode(buf, cd);
        this.evaluatedScore = buf.getInt();
        CodecUtils.decodeObjectCollection(evs, buf, cd);
    }

    @Override
    public String toString() {
        String inf= this.getClass().getSimpleName();
        inf += " Score: " + evaluatedScore ;

        if (evs != null){
            inf += " evaluation count:" + evs.size();
        }
        return inf + super.toString();
    }

    /**
     * Copies the given elements into the held HashSet, so later changes to the caller's set do not
     * show here. Elements that are equal collapse into one, and a null argument just empties the
     * set.
     */
    public void setEvs(Set<Evaluation> evs) {
        this.evs.clear();
        if ( evs != null){
            this.evs.addAll(evs);
        }
    }

    public Set<Evaluation> getEvs() {
        return evs;
    }

    public int getEvaluatedScore() {
        return evaluatedScore;
    }

    public void setEvaluatedScore(int score) {
        this.evaluatedScore = score;
    }
    // serial version
    private static final long serialVersionUID = -6350422504783387910L;

    // the result set.
    private Set<Evaluation> evs = new HashSet<Evaluation>();

    // the object evaluated score like rating
    private int evaluatedScore = 0;

}
