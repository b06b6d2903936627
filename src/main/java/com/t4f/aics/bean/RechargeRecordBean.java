/*
 * Wraps RecordsList, an unchangeable record of one recharge. It holds the time, order id, gift,
 * currency, price paid and shipping status, all kept as the strings given.
 */
package com.t4f.aics.bean;

public class RechargeRecordBean {
    /**
     * All six fields are final and set once in the constructor, and there are no setters.
     */
    public static class RecordsList {
        private final String rechargeTime;
        private final String orderId;
        private final String giftName;
        private final String currency;
        private final String payPrice;
        private final String shipStatus;

        /**
         * Values are stored exactly as passed, with no parsing, so the price and time stay as
         * text.
         */
        public RecordsList(String rechargeTime, String orderId, String giftName, String currency, String payPrice, String shipStatus) {
            this.rechargeTime = rechargeTime;
            this.orderId = orderId;
            this.giftName = giftName;
            this.currency = currency;
            this.payPrice = payPrice;
            this.shipStatus = shipStatus;
        }

        public String getRechargeTime() {
            return rechargeTime;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getGiftName() {
            return giftName;
        }

        public String getCurrency() {
            return currency;
        }

        public String getPayPrice() {
            return payPrice;
        }

        public String getShipStatus() {
            return shipStatus;
        }
    }
}
