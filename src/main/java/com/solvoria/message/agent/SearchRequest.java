/*
 * Carries a free-text search query. After the base request fields, the query is written as one
 * coded string and read back the same way; it is the only field this class adds to the wire.
 */
package com.solvoria.message.agent;

import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

public class SearchRequest extends RequestBase

{
    @Override
    public void encode2(IoBuffer buf, CharsetEncoder ce) {
        super.encode2(buf, ce);
        CodecUtils.encodeString(buf, query, ce);
    }

    @Override
    public void decode(IoBuffer buf, CharsetDecoder cd) {
        super.decode(buf, cd);
        this.query = CodecUtils.decodeString(buf, cd);
    }

    public SearchRequest() {
        super();
        this.setMessageCode(MessageCode.SEARCH_REQUEST);
    }

    @Override
    public String toString() {
        String inf= this.getClass().getSimpleName();
        // A null query is left out of the text rather than printed as "null".
        if ( this.query != null ){
            inf += " query:" + this.query;
        }
        return inf ;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }



    // the query string.
    private String query ;

}
