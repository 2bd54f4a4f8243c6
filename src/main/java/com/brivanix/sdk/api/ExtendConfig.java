/*
 * Collects options for starting a group: an AP mode (normal by default), an extra string, a 5 GHz
 * flag and a manual-mode flag. The setters return the same object, so calls can be chained.
 */
package com.brivanix.sdk.api;

public class ExtendConfig {
    private boolean enable5G;
    public static final int AP_EXCHANGE = 1;
    public static final int AP_INVITE = 2;
    public static final int AP_NORMAL = 0;
    private int apMode;
    private String extra;
    private boolean manualMode;

    public ExtendConfig(){
        this.apMode = AP_NORMAL;
    }

    /**
     * The mode value is stored without checking it against the three constants.
     */
    public ExtendConfig(int apMode){
        this.apMode = apMode;
    }

    public static ExtendConfig obtainExchangeConfig() {
        return new ExtendConfig(AP_EXCHANGE);
    }

    public int getApMode() {
        return apMode;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isEnable5G() {
        return enable5G;
    }

    public boolean isManualMode() {
        return manualMode;
    }


    public ExtendConfig set5GBand(boolean enable) {
        this.enable5G = enable;
        return this;
    }

    // extra is only kept for invite mode
    public ExtendConfig setApMode(int apMode, String extra) {
        this.apMode = apMode;
        // Extra is only replaced in invite mode. For example, calling setApMode(AP_INVITE, "x")
        // and then setApMode(AP_NORMAL, "y") leaves extra as "x".
        if (apMode == AP_INVITE) {
            this.extra = extra;
        }
        return this;
    }

    public ExtendConfig setManualMode(boolean manualMode) {
        this.manualMode = manualMode;
        return this;
    }
}
