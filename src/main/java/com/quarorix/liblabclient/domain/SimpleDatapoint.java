package com.quarorix.liblabclient.domain;

/**
 * One sensor sample; time in epoch seconds, absent readings null.
 */
public class SimpleDatapoint {
    public long time;
    public Float pm;
    public Float tmp;
    public Float hum;
    public Number co2;
    public Number voc;
    public Number allpollu;
}
