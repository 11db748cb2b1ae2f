/*
 * Callbacks for a points consumption succeeding or failing; both bodies do nothing.
 */
package com.dorlavex.hostel;

public class PointsConsumeListener {
    /**
     * 消费成功的回调
     * 
     */
    public void ConsumptionSuccess() {

    }

    /**
     * 消费失败的回调
     * 
     */
    public void ConsumptionLose(String oID) {

    }
}
