/*
 * Uses the same wrapper as TransRequest but carries the response code, set after the parent
 * constructor. Its toString shows only the class name, never the wrapped message.
 */
package com.solvoria.message.agent;

import com.solvoria.common.MessageCode;

public class TransResponse extends TransRequest

{
    public TransResponse() {
        super();
        this.setMessageCode(MessageCode.RESPONSE);
    }

    @Override
    public String toString() {
        String inf= this.getClass().getSimpleName();
        return inf ;
    }

    // serial version
    private static final long serialVersionUID = -4076243626803112616L;
}
