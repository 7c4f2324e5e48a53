/*
 * Calls the lab API's device endpoints for one device uuid. Each method builds a path tail, picks
 * an HTTP verb and passes both to the inherited prepRequest or prepRequestList, along with the
 * DeviceLabHost key and a response class. Write methods first store a JSON body with SetBodyJson
 * and then send the request. They are synchronized, so on one instance no other synchronized
 * body-setting call can run between those two steps. Caller-given path parts (attribute names,
 * uuids, job ids) pass through Cypher.UrlEncodeUTF8, while the numbers of a datapoint window are
 * joined as they are.
 */
package com.quarorix.liblabclient;

import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.DailyJobConfig;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.DeviceIdentifiers;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.NotificationThreshold;
import com.quarorix.liblabclient.domain.NotificationsConfig;
import com.quarorix.liblabclient.misc.Cypher;

import java.util.Collections;
import java.util.List;

/**
 * One device, addressed by uuid: /v2/device/{uuid}/.
 */
public class Device extends ApiClient {
    /**
     * Lab key passed to every request of this class; ServiceResolver.GetLabAdrs looks keys up with
     * the environment name appended, as in "DeviceLabHost.PROD".
     */
    private static final String LAB = "DeviceLabHost";

    public Device(String sDeviceUuid) {
        // The kind "device" and the uuid are handed to ApiClient; none of the path tails below
        // repeat them.
        super("device", sDeviceUuid);
    }

    public DeviceInfoData GetInfo() {
        return prepRequest(GET, LAB, "info/", DeviceInfoData.class);
    }

    /**
     * Synchronized because the body stored by SetBodyJson and the PUT that follows must not
     * interleave with another synchronized write on the same instance.
     */
    public synchronized void SetInfo(DeviceInfoData cInfo) {
        SetBodyJson(cInfo);
        prepRequest(PUT, LAB, "info/", Void.class);
    }

    public List<Attribute> GetAttributes() {
        return prepRequestList(GET, LAB, "attributes/", Attribute.class);
    }

    public Attribute GetAttribute(String sName) {
        // The name goes through Cypher.UrlEncodeUTF8 before it joins the path, and GetAttribute
        // and SetAttributeCurrentValue build the same tail for the same name.
        return prepRequest(GET, LAB, "attributes/" + Cypher.UrlEncodeUTF8(sName) + "/", Attribute.class);
    }

    public synchronized void SetAttributeCurrentValue(String sName, String sValue) {
        // Only currentValue is sent, as a one-entry map: sValue "42" gives the body
        // {"currentValue":"42"}, and no other field of the attribute is part of it.
        SetBodyJson(Collections.singletonMap("currentValue", sValue));
        prepRequest(PUT, LAB, "attributes/" + Cypher.UrlEncodeUTF8(sName) + "/", Void.class);
    }

    /**
     * Sets every attribute back to its default value.
     */
    public void ResetAttributes() {
        // POST with no body stored by this method; the verb and path alone select the reset.
        prepRequest(POST, LAB, "attributes/reset/", Void.class);
    }

    /**
     * Uuids of the devices linked to this one.
     */
    public List<String> GetLinks() {
        return prepRequestList(GET, LAB, "links/", String.class);
    }

    public void Link(String sOtherUuid) {
        // Link POSTs and Unlink DELETEs the same links/{uuid}/ tail.
        prepRequest(POST, LAB, "links/" + Cypher.UrlEncodeUTF8(sOtherUuid) + "/", Void.class);
    }

    public void Unlink(String sOtherUuid) {
        prepRequest(DELETE, LAB, "links/" + Cypher.UrlEncodeUTF8(sOtherUuid) + "/", Void.class);
    }

    /**
     * Samples from lStart to lEnd (epoch seconds), iInterval seconds apart.
     */
    public DatapointStrip GetDatapoint(long lStart, long lEnd, int iInterval) {
        // The window numbers are joined as written: (1000, 4600, 600) gives the tail
        // "datapoint/1000/4600/600/".
        return prepRequest(GET, LAB, "datapoint/" + lStart + "/" + lEnd + "/" + iInterval + "/", DatapointStrip.class);
    }

    /**
     * The latest sample; the backend takes no window for it, so both arguments go unused.
     */
    public DatapointStrip GetDatapointLast(int iStart, int iEnd) {
        return prepRequest(GET, LAB, "datapoint/last/", DatapointStrip.class);
    }

    public List<DailyJobConfig> GetDeviceDailyJobs() {
        return prepRequestList(GET, LAB, "jobs/daily/", DailyJobConfig.class);
    }

    public synchronized void ScheduleDeviceDailyJob(DailyJobConfig cJob) {
        SetBodyJson(cJob);
        // Scheduling POSTs to jobs/daily/, while RemoveDeviceJob deletes by id under jobs/{id}/
        // without the daily part.
        prepRequest(POST, LAB, "jobs/daily/", Void.class);
    }

    public void RemoveDeviceJob(String sJobId) {
        prepRequest(DELETE, LAB, "jobs/" + Cypher.UrlEncodeUTF8(sJobId) + "/", Void.class);
    }

    public NotificationsConfig getNotificationsConfig() {
        return prepRequest(GET, LAB, "notifications/", NotificationsConfig.class);
    }

    public synchronized void setNotificationsConfig(NotificationsConfig cConfig) {
        SetBodyJson(cConfig);
        prepRequest(PUT, LAB, "notifications/", Void.class);
    }

    /**
     * The thresholds of this client's device; sUuid names the same device.
     */
    public List<NotificationThreshold> getDeviceNotificationThresholds(String sUuid) {
        return prepRequestList(GET, LAB, "notifications/thresholds/", NotificationThreshold.class);
    }

    public synchronized void setDeviceNotificationThresholds(String sUuid, List<NotificationThreshold> lThresholds) {
        // The whole list is sent as one JSON array body in a single PUT.
        SetBodyJson(lThresholds);
        prepRequest(PUT, LAB, "notifications/thresholds/", Void.class);
    }

    /**
     * Maps the uuid and mac seen while pairing to the device's canonical identifiers.
     */
    public synchronized DeviceIdentifiers repairIdentifiers(DeviceIdentifiers cIdentifiers) {
        SetBodyJson(cIdentifiers);
        // The only write here whose answer is parsed and returned, as a DeviceIdentifiers.
        return prepRequest(POST, LAB, "identifiers/", DeviceIdentifiers.class);
    }
}
