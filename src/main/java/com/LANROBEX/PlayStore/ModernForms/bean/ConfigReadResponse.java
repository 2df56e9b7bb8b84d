/*
 * Plain holder for a config read reply: one nested NameValuePairsBean with string fields and int
 * counters, each reached through a getter and setter pair. Accessors store and return values
 * unchanged, with no checks or conversion.
 */
package com.LANROBEX.PlayStore.ModernForms.bean;

public class ConfigReadResponse {

    /**
     * Stays null until setNameValuePairs is called, so callers must check it before reading
     * fields.
     */
    private NameValuePairsBean nameValuePairs;

    public NameValuePairsBean getNameValuePairs() {
        return nameValuePairs;
    }

    public void setNameValuePairs(NameValuePairsBean nameValuePairs) {
        this.nameValuePairs = nameValuePairs;
    }

    /**
     * Static nested so it can be created without an outer ConfigReadResponse instance.
     */
    public static class NameValuePairsBean {

        /**
         * String fields start as null, so an unset value reads as null rather than an empty
         * string.
         */
        private String N;
        private String PO;
        private String HD;
        private String FW;
        private String RF;
        private String TZ;
        private String NOW;
        private String certificateId;
        private String FS;
        /**
         * Int fields start at 0, so an unset value cannot be told apart from a stored 0.
         */
        private int WiFi;
        private int MQTTCommission;
        private int MQTTShadow;
        private int MQTTCommissionCnt;
        private int MQTTShadowCnt;

        public String getN() {
            return N;
        }

        public void setN(String N) {
            this.N = N;
        }

        public String getPO() {
            return PO;
        }

        public void setPO(String PO) {
            this.PO = PO;
        }

        public String getHD() {
            return HD;
        }

        public void setHD(String HD) {
            this.HD = HD;
        }

        public String getFW() {
            return FW;
        }

        public void setFW(String FW) {
            this.FW = FW;
        }

        public String getRF() {
            return RF;
        }

        public void setRF(String RF) {
            this.RF = RF;
        }

        public String getTZ() {
            return TZ;
        }

        public void setTZ(String TZ) {
            this.TZ = TZ;
        }

        public String getNOW() {
            return NOW;
        }

        public void setNOW(String NOW) {
            this.NOW = NOW;
        }

        public String getCertificateId() {
            return certificateId;
        }

        public void setCertificateId(String certificateId) {
            this.certificateId = certificateId;
        }

        public String getFS() {
            return FS;
        }

        public void setFS(String FS) {
            this.FS = FS;
        }

        /**
         * Returns the stored int as-is; 0 if never set.
         */
        public int getWiFi() {
            return WiFi;
        }

        public void setWiFi(int WiFi) {
            this.WiFi = WiFi;
        }

        public int getMQTTCommission() {
            return MQTTCommission;
        }

        public void setMQTTCommission(int MQTTCommission) {
            this.MQTTCommission = MQTTCommission;
        }

        public int getMQTTShadow() {
            return MQTTShadow;
        }

        public void setMQTTShadow(int MQTTShadow) {
            this.MQTTShadow = MQTTShadow;
        }

        public int getMQTTCommissionCnt() {
            return MQTTCommissionCnt;
        }

        public void setMQTTCommissionCnt(int MQTTCommissionCnt) {
            this.MQTTCommissionCnt = MQTTCommissionCnt;
        }

        /**
         * Like the other counters, it holds whatever was last set, including negative values,
         * since the setter does not check range.
         */
        public int getMQTTShadowCnt() {
            return MQTTShadowCnt;
        }

        public void setMQTTShadowCnt(int MQTTShadowCnt) {
            this.MQTTShadowCnt = MQTTShadowCnt;
        }
    }
}
