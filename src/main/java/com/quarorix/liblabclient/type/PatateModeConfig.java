package com.quarorix.liblabclient.type;

/**
 * Asks a device to stream its sensor data: on/off, refresh period and time to live in seconds.
 */
public class PatateModeConfig {
    public int onOff;
    public int refreshFreq;
    public int ttl;

    public PatateModeConfig setOnOff(int onOff) {
        this.onOff = onOff;
        return this;
    }

    public PatateModeConfig setRefreshFreq(int refreshFreq) {
        this.refreshFreq = refreshFreq;
        return this;
    }

    public PatateModeConfig setTtl(int ttl) {
        this.ttl = ttl;
        return this;
    }
}
