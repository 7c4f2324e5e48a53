/*
 * Lists, adds and releases the devices of one user e-mail through OwnerLabHost. GetDevice reads
 * the devices/ collection into a DeviceDataList, while Add and Release send POST and DELETE to
 * devices/{uuid}/ with the uuid encoded by Cypher.UrlEncodeUTF8.
 */
package com.quarorix.liblabclient;

import com.quarorix.liblabclient.domain.DeviceDataList;
import com.quarorix.liblabclient.misc.Cypher;

/**
 * Devices owned by one user: /v2/owner/{email}/.
 */
public class Owner extends ApiClient {
    private static final String LAB = "OwnerLabHost";

    public Owner(String sUserEmail) {
        super("owner", sUserEmail);
    }

    public static Owner Build(String sUserEmail, String JwToken) {
        // Passing Owner.class makes the inherited generic Build return an Owner.
        return Build(sUserEmail, JwToken, Owner.class);
    }

    public DeviceDataList GetDevice() {
        return prepRequest(GET, LAB, "devices/", DeviceDataList.class);
    }

    public void Add(String sDeviceUuid) {
        prepRequest(POST, LAB, "devices/" + Cypher.UrlEncodeUTF8(sDeviceUuid) + "/", Void.class);
    }

    public void Release(String sDeviceUuid) {
        prepRequest(DELETE, LAB, "devices/" + Cypher.UrlEncodeUTF8(sDeviceUuid) + "/", Void.class);
    }
}
