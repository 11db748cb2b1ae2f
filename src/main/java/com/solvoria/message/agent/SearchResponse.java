/*
 * Returns search results. After the base response fields come a query id as an 8-byte long and
 * then the list of search items through the CodecUtils collection encoding. decode reads them back
 * in the same order and passes the held list to the collection decoder.
 */
package com.solvoria.message.agent;

import com.solvoria.common.MessageCode;
import com.solvoria.common.ResponseBase;
import com.solvoria.common.SearchItem;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

public class SearchResponse extends ResponseBase

{
    public SearchResponse() {
        super();
        this.setMessageCode(MessageCode.SEARCH_RESPONSE);
    }

    @Override
    public void encode2(IoBuffer buf, CharsetEncoder ce) {
        super.encode2(buf, ce);
        buf.putLong(this.queryId);
        CodecUtils.encodeObjectCollection(items, buf, ce, false);
    }

    @Override
    public void decode(IoBuffer buf, CharsetDecoder cd) {
        super.decode(buf, cd);
        this.queryId = buf.getLong();
        CodecUtils.decodeObjectCollection(items, buf, cd);
    }

    @Override
    public String toString() {
        String inf= this.getClass().getSimpleName();
        inf += " Query Id:" + queryId;

        // With a null list, set through setItems, the result count is skipped.
        if (items != null){
            inf += " Result count:" + items.size();
        }
        return inf + super.toString();
    }

    public long getQueryId() {
        return queryId;
    }

    public void setQueryId(long queryId) {
        this.queryId = queryId;
    }

    public List<SearchItem> getItems() {
        return items;
    }

    public void setItems(List<SearchItem> items) {
        // Keeps the caller's list itself, not a copy, so later changes to that list show up here
        // and in the encoded output.
        this.items = items;
    }


    // query id
    private long queryId ;

    private List<SearchItem> items = new ArrayList<SearchItem>();
}
