/*
 * Carries the short form of a dealer for list results. It adds price, distance in meters and score
 * to what AbstractBase holds, and encodes them after the base fields in a fixed order that decode
 * mirrors.
 */
package com.solvoria.interface2.tourism;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * @see 土特产 销售商家摘要信息
 */

public class DealerAbstract extends AbstractBase {

    private int price;

    /**
     * Dealer.getAbstract2 fills price and score but not this field, so it stays 0 unless a caller
     * sets it, or copy or decode supplies a value.
     */
    private int distanceInMeters;

    private int evaluatedScore;

    @Override
    public void encode2(IoBuffer out, CharsetEncoder encoder) {
        super.encode2(out, encoder);
        out.putInt(price);
        out.putInt(distanceInMeters);
        out.putInt(evaluatedScore);
    }

    @Override
    public void decode(IoBuffer in, CharsetDecoder decoder) {
        super.decode(in, decoder);
        price = in.getInt();
        distanceInMeters = in.getInt();
        evaluatedScore = in.getInt();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Takes the base fields through AbstractBase.copy, then the three ints.
     */
    public void copy(DealerAbstract object) {
        super.copy(object);
        price = object.price;
        distanceInMeters = object.distanceInMeters;
        evaluatedScore = object.evaluatedScore;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getDistanceInMeters() {
        return distanceInMeters;
    }

    public void setDistanceInMeters(int distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }

    public int getEvaluatedScore() {
        return evaluatedScore;
    }

    public void setEvaluatedScore(int evaluatedScore) {
        this.evaluatedScore = evaluatedScore;
    }
}
