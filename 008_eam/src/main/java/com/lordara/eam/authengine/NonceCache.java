package com.lordara.eam.authengine;

public class NonceCache {
    public byte[] nonce = new byte[64];
    public long requestTime;
    public String IP;

    public NonceCache(String IP) {
        this.requestTime = System.currentTimeMillis();
        this.IP = IP;
    }

    /**
     * Returns false once NONCE_VALID_TIME has passed since the request time.
     */
    public boolean isValid() {
        if ((requestTime + AuthEngine.NONCE_VALID_TIME) < System.currentTimeMillis()) {
            return false;
        }
        return true;
    }
}
