/*
 * Asks either for the evaluations of one object, by id, or for all of the caller's own
 * evaluations. After the base request fields, the wire layout is an 8-byte object id followed by
 * one flag byte, 1 for true and 0 for false. An object id of -1 means no object is set, and both
 * toString and setFriends check for it.
 */
package com.solvoria.message.agent;

import com.solvoria.common.GeoException;
import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class GetEvaluationRequest extends RequestBase

{
    @Override
    public void encode2(IoBuffer buf, CharsetEncoder ce) {
        super.encode2(buf, ce);
        buf.putLong(this.objectId);
        buf.put( (mine? (byte)1 : (byte)0));
    }

    @Override
    public void decode(IoBuffer buf, CharsetDecoder cd) {
        super.decode(buf, cd);
        this.objectId = buf.getLong();
        // Any byte other than 1 decodes as false.
        this.mine = (buf.get() == (byte)1);
    }

    public GetEvaluationRequest() {
        super();
        this.setMessageCode(MessageCode.GET_EVALUATION_REQUEST);
        objectId = -1;// the object id
        mine = false;// whether get all my evluations
    }

    @Override
    public String toString() {
        String inf= this.getClass().getSimpleName();

        if (this.objectId != -1){
            inf += " objectId:" + objectId;
        }

        if (this.mine){
            inf += " get all my evluations.";
        }

        return inf;
    }

    /**
     * Choosing "mine" resets the object id to -1, so the two selections are not normally sent
     * together. A later setObjectId sets the id again but leaves the flag as it was.
     */
    public void setMine(boolean check){

        mine = check;

        objectId = -1;
    }

    public void setFriends(boolean check){
        if (objectId == -1){
            // Throws GeoException when the object id is still -1.
            throw new GeoException("Object not set.");
        }
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public boolean isMine() {
        return mine;
    }

    // serial version
    private static final long serialVersionUID = 944968228623472753L;

    // the object id
    private long objectId ;
    // whether get all my evluations
    private boolean mine ;
}
