package com.quarorix.client.zalravex;

import com.quarorix.liblabclient.ApiClient;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.DailyJobConfig;
import com.quarorix.liblabclient.domain.FirmwareDataExtended;
import com.quarorix.liblabclient.domain.HelloInfoData;
import com.quarorix.liblabclient.type.CompositeResponse;

import java.util.List;

/**
 * Extension of lib device, adds Composite calls
 */
public class ZalravexDevice extends Device {
  public ZalravexDevice (String sDeviceUuid) {
    super(sDeviceUuid);
  }

  /**
   * Each overload picks an auth style and passes the class token, so the base builder returns a
   * ZalravexDevice.
   */
  public static ZalravexDevice Build(String sDeviceUuid, String sAuthUsername, String sAuthPassword) {
    return Build(sDeviceUuid, sAuthUsername, sAuthPassword, ZalravexDevice.class);
  }

  /* Generically, common ways to build it, you dont need to rewrite these */
  public static ZalravexDevice Build(String sDeviceUuid, String JwToken) {
    return Build(sDeviceUuid, JwToken, ZalravexDevice.class);
  }

  /* For when Auth method is set in configuration */
  public static ZalravexDevice Build(String sDeviceUuid){
    return Build(sDeviceUuid, ZalravexDevice.class);
  }

  /* common way to build, for when authentication is done outside of app (ie a web button)*/
  public static ZalravexDevice Build(String sDeviceUuid, AuthData cAuthData){
    return Build(sDeviceUuid, cAuthData, ZalravexDevice.class);
  }

  //  Functions for /ComposerLabHost/schedule

  /**
   * <h2><code>POST /ComposerLabHost/schedule/daily/blueairapp/</code></h2>
   * <p>Send scheduler config event to the farm. @param cDailyData with details of task at elements of schedule array </p>
   */
  public CompositeResponse CompositeScheduleJob(DailyJobConfig cDailyData){
    // The body is stored on this client before the request, so SetBodyJson must come before
    // prepRequest.
    SetBodyJson(cDailyData);
    return prepRequest(ApiClient.POST, "ComposerLabHost", "schedule/daily/blueairapp/",CompositeResponse.class);
  }

  //  Functions for /FarmLabHost/hello

  /**
   * <h2><code>POST /FarmLabHost/hello/ {@param cHelloData} {@param sIPRemote} </code></h2>
   * <p>Reports device status to farm, with details in details in @param cHelloData</p>
   * <p>Empty body returned if successful</p>
   */
  public Void Hello(HelloInfoData cHelloData, String sIPRemote) {
    SetBodyJson(cHelloData);
    // Header is set on this client before the request, just like the body.
    SetHeaderEntry("IP_REMOTE_APILAB",sIPRemote);
    return prepRequest(ApiClient.POST,"FarmLabHost", "hello/",Void.class);
  }

  //  Functions for /FwUpgradeLabHost/firmware/upgrade/
  /**
   * <h2><code>GET /FwUpgradeLabHost/firmware/upgrade/</code></h2>
   * <p>list of firmwares waiting for upgrade on device </p>
   */
  public List<FirmwareDataExtended> GetPendingFwUpgrades(){
    // prepRequestList deserializes a JSON array into a list of this element type.
    return prepRequestList(ApiClient.GET, "FwUpgradeLabHost", "firmware/upgrade/", FirmwareDataExtended.class);
  }
}
