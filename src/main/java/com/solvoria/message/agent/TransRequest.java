/*
 * Wraps another message as a generic request and keeps the wrapped message's code in its own
 * field. It overrides neither encode2 nor decode.
 */
package com.solvoria.message.agent;

import com.solvoria.common.MessageBase;
import com.solvoria.common.MessageCode;
import com.solvoria.common.RequestBase;

public class TransRequest extends RequestBase

{
    public TransRequest() {
        super();
        this.setMessageCode(MessageCode.REQUEST);
    }

    @Override
    public String toString() {
        String inf= this.getClass().getSimpleName();


        if ( this.message != null ){
            // The wrapped message's text goes on a new line below the class name.
            inf += "\n" + this.message.toString();
        }

        return inf ;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public MessageBase getMessage() {
        return message;
    }

    public void setMessage(MessageBase message) {
        // The code is read from the wrapped message, so passing null stores it and then throws
        // NullPointerException.
        this.message = message;
        this.setCode(message.getMessageCode());
    }


    // serial version
    private static final long serialVersionUID = -4076243626803112616L;

    // message code of the wrapped message
    private int code;

    // the wrapped message
    private MessageBase message = null;
}
