/*
 * Stores one user's rating of an object as a JPA entity with a named query for loading by id. It
 * encodes itself to and decodes itself from a MINA IoBuffer after the base fields of
 * GeoPersistentObject. Two evaluations are equal when they share evaluator and rated object,
 * whatever their scores or text, and hashCode uses the same two ids.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.mina.core.buffer.IoBuffer;
import org.hibernate.validator.NotNull;

/**
 * getEvaluationById binds :evaluationId to the id column inherited from GeoPersistentObject.
 */
@Entity
@NamedQueries({
                      @NamedQuery(
                              name = "getEvaluationById",
                              query = "from Evaluation as e where e.id = :evaluationId")
              })
public class Evaluation extends GeoPersistentObject {

    @NotNull
    private int score;

    @NotNull
    private long evaluatorId;

    @NotNull
    private String personName;

    @NotNull
    private byte creditLevel;

    @NotNull
    private long objectId;

    @NotNull
    private String objectName;

    private String detail;

    // TemporalType.DATE keeps only the calendar date in the database, so a time of day set here
    // does not survive a save and reload.
    @NotNull
    @Temporal(TemporalType.DATE)
    private Date evaluateTime;

    // The wire order is evaluatorId, personName, creditLevel as one byte, objectId, objectName,
    // score, detail and date. This differs from the field order above, and decode must read this
    // exact sequence.
    @Override
    public void encode2(IoBuffer out, CharsetEncoder encoder) {
        super.encode2(out,encoder);
        out.putLong(evaluatorId);
        CodecUtils.encodeString(out, personName, encoder);
        out.put(creditLevel);
        out.putLong(objectId);
        CodecUtils.encodeString(out, objectName, encoder);
        out.putInt(score);
        CodecUtils.encodeString(out, detail, encoder);
        CodecUtils.encodeDate(evaluateTime, out);
    }

    // Reads in the order encode2 writes; creditLevel takes exactly one byte, so widening its type
    // means changing both methods.
    @Override
    public void decode(IoBuffer in, CharsetDecoder decoder) {
        super.decode(in,decoder);
        evaluatorId = in.getLong();
        personName = CodecUtils.decodeString(in, decoder);
        creditLevel = in.get();
        objectId = in.getLong();
        objectName = CodecUtils.decodeString(in, decoder);
        score = in.getInt();
        detail = CodecUtils.decodeString(in, decoder);
        evaluateTime = CodecUtils.decodeDate(in);
    }

    // Ignores the inherited id, so a saved and an unsaved evaluation by the same evaluator of the
    // same object compare equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Evaluation)) return false;
        boolean bRet = true;
        do {
            Evaluation ev = (Evaluation) o;
            if (ev.getObjectId() != objectId) {
                bRet = false;
                break;
            }

            if (ev.getEvaluatorId() != evaluatorId) {
                bRet = false;
                break;
            }
        } while (false);
        return bRet;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals: evaluatorId and objectId.
        // The int arithmetic wraps on overflow.
        int hash = Long.valueOf(evaluatorId).hashCode();
        // For example, evaluatorId 1 and objectId 2 give (1 + 741) * 31 + 2 = 23004.
        return (hash + 741) * 31 + Long.valueOf(objectId).hashCode();
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public long getEvaluatorId() {
        return evaluatorId;
    }

    public void setEvaluatorId(long evaluatorId) {
        this.evaluatorId = evaluatorId;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public byte getCreditLevel() {
        return creditLevel;
    }

    public void setCreditLevel(byte creditLevel) {
        this.creditLevel = creditLevel;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Date getEvaluateTime() {
        return evaluateTime;
    }

    public void setEvaluateTime(Date evaluateTime) {
        this.evaluateTime = evaluateTime;
    }
}
