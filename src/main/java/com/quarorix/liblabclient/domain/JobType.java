/*
 * Kind of a DailyJobConfig; SIMPLE_DAILY is its only value.
 */
package com.quarorix.liblabclient.domain;

public enum JobType {
    SIMPLE_DAILY
}
