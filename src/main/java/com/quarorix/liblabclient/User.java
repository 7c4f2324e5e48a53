/*
 * Calls the account endpoints for one user e-mail under UserLabHost: login, home host, profile,
 * address, attributes, favourite station ids and push tokens. Reads go through prepRequest or
 * prepRequestList with a response class. Writes store a JSON body with SetBodyJson before sending,
 * and they are synchronized so no other synchronized body-setting call on the instance runs
 * between the two steps. Login is the one method that chains calls: it clears the token, requests
 * login/, checks getJwt and, in production, passes the result of GetHomeHost to setUserApiDomain.
 */
package com.quarorix.liblabclient;

import com.quarorix.liblabclient.domain.Address;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.DeviceToken;
import com.quarorix.liblabclient.domain.UserCreate;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.domain.UsernamePassword;
import com.quarorix.liblabclient.misc.Cypher;
import com.quarorix.liblabclient.type.CompositeResponse;
import com.quarorix.liblabclient.type.RawString;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Account of one user, addressed by e-mail: /v2/user/{email}/.
 */
public class User extends ApiClient {
    private static final String LAB = "UserLabHost";

    public User(String sUserEmail) {
        super("user", sUserEmail);
    }

    public static User Build(String sUserEmail, AuthData cAuthData) {
        return Build(sUserEmail, cAuthData, User.class);
    }

    public static User Build(String sUserEmail) {
        return Build(sUserEmail, User.class);
    }

    /**
     * Signs in with the Basic credentials; true when the answer carried a token. In production
     * the user's home host then becomes the host of every client.
     */
    public boolean Login() {
        // Cleared first so that a token left by an earlier call cannot make a failed login look
        // successful.
        SetJwt(null);
        prepRequest(GET, LAB, "login/", Void.class);
        // Both a null and an empty token count as not logged in.
        boolean bLogged = !StringUtils.isEmpty(getJwt());
        if (bLogged && isProd()) {
            // A second request, made only after a successful production login; the host it returns
            // is passed on even when null.
            setUserApiDomain(GetHomeHost());
        }
        return bLogged;
    }

    /**
     * Host root (with scheme) that serves this user.
     */
    public String GetHomeHost() {
        RawString cHost = prepRequest(GET, LAB, "homehost/", RawString.class);
        // A null answer gives null; otherwise the text is trimmed so surrounding spaces or a
        // trailing newline don't end up in later host addresses.
        return cHost == null ? null : cHost.value.trim();
    }

    public CompositeResponse CompositeLogin() {
        // Same login/ path as Login, but the answer is returned as a CompositeResponse, and no
        // token check or host change follows.
        return prepRequest(GET, LAB, "login/", CompositeResponse.class);
    }

    public synchronized UserData Create(UserCreate cUserCreate, String sLanguage) {
        SetBodyJson(cUserCreate);
        // The language is set in the same synchronized step as the body, before the POST.
        SetAcceptLanguage(sLanguage);
        // The empty tail sends the POST to the user resource itself.
        return prepRequest(POST, LAB, "", UserData.class);
    }

    public UserData Get() {
        return prepRequest(GET, LAB, "", UserData.class);
    }

    public synchronized void SetUserInfo(UserData cUserData) {
        SetBodyJson(cUserData);
        // PUT to the user resource itself, with the whole UserData object as the body.
        prepRequest(PUT, LAB, "", Void.class);
    }

    public void SetLanguage(String sLanguage) {
        prepRequest(PUT, LAB, "language/" + Cypher.UrlEncodeUTF8(sLanguage), Void.class);
    }

    /**
     * Asks for a password reset mail; needs no credentials.
     */
    public void Forgotten() {
        prepRequest(POST, LAB, "forgotten/", Void.class);
    }

    /**
     * The new login travels in the body; sEmail is the login it replaces or keeps.
     */
    public synchronized void ChangeUserAndPassword(String sEmail, UsernamePassword cUsernamePassword) {
        SetBodyJson(cUsernamePassword);
        prepRequest(PUT, LAB, "credentials/", Void.class);
    }

    public Address GetUserAddress() {
        return prepRequest(GET, LAB, "address/", Address.class);
    }

    public synchronized void SetUserAddress(Address cAddress) {
        SetBodyJson(cAddress);
        prepRequest(PUT, LAB, "address/", Void.class);
    }

    public List<Attribute> GetUserAttributes() {
        return prepRequestList(GET, LAB, "attributes/", Attribute.class);
    }

    public Attribute GetUserAttribute(String sName) {
        return prepRequest(GET, LAB, "attributes/" + Cypher.UrlEncodeUTF8(sName) + "/", Attribute.class);
    }

    public synchronized void SetUserAttribute(Attribute cAttribute) {
        SetBodyJson(cAttribute);
        // The path comes from the attribute's own name, and the same object is also the body, so
        // its name must be set before the call.
        prepRequest(PUT, LAB, "attributes/" + Cypher.UrlEncodeUTF8(cAttribute.name) + "/", Void.class);
    }

    public List<Long> GetUserCities() {
        // Favourite station ids come back as Long values, the same type AddUserCities sends.
        return prepRequestList(GET, LAB, "cities/", Long.class);
    }

    /**
     * Replaces the whole list of favourite stations.
     */
    public synchronized void AddUserCities(List<Long> lCities) {
        SetBodyJson(lCities);
        prepRequest(PUT, LAB, "cities/", Void.class);
    }

    public synchronized void AddPushDevice(DeviceToken cDeviceToken) {
        SetBodyJson(cDeviceToken);
        prepRequest(POST, LAB, "pushdevices/", Void.class);
    }

    public synchronized void RemovePushDevice(DeviceToken cDeviceToken) {
        SetBodyJson(cDeviceToken);
        // Removal is a POST to pushdevices/remove/ with a DeviceToken body of the same kind
        // AddPushDevice sends.
        prepRequest(POST, LAB, "pushdevices/remove/", Void.class);
    }
}
