package com.quarorix.client.zalravex;

import com.quarorix.liblabclient.ApiClient;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.type.CompositeResponse;

/**
 * Extension of lib user, adds Composite calls
 */
public class ZalravexUser extends User {

  public ZalravexUser (String sUserEmail) { super(sUserEmail); }

  /* two authentication variantes */
  public static ZalravexUser Build(String sUserEmail, String sAuthUsername, String sAuthPassword) {
    // The class token makes the inherited builder return a ZalravexUser with the chosen auth.
    return Build(sUserEmail, sAuthUsername, sAuthPassword, ZalravexUser.class);
  }


  /* Generically, common ways to build it, you dont need to rewrite these */
  public static ZalravexUser Build(String sUserEmail, String JwToken) {
    return Build(sUserEmail, JwToken, ZalravexUser.class);
  }

  /* For when Auth method is set in configuration */
  public static ZalravexUser Build(String sUserEmail){
    return Build(sUserEmail, ZalravexUser.class);
  }

  /* common way to build, for when authentication is done outside of app (ie a web button)*/
  public static ZalravexUser Build(String sUserEmail, AuthData cAuthData){
    return Build(sUserEmail, cAuthData, ZalravexUser.class);
  }

  /**
   * <h2><code>GET /ComposerLabHost/login/blueairapp/</code></h2>
   * <p>Login, gets all devices with a single call </p>
   */
  @Override
  public CompositeResponse CompositeLogin(){
    // In prod the user API domain switches to the home host before login. The setter is static, so
    // other clients see the change too.
    if (isProd()) ApiClient.setUserApiDomain(GetHomeHost());
    // Format has no arguments, so the path is "login/blueairapp/".
    return prepRequest(ApiClient.GET, "ComposerLabHost", String.format("login/")+"blueairapp/", CompositeResponse.class );
  }

}
