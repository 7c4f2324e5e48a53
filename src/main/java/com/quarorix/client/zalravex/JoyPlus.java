/*
 * Wraps one client's JoyPlus endpoints in the shared ApiClient plumbing. Each call names the host
 * key "JoyPlusLabHost" and a relative path ("", "autoplan" or "cmd"), then passes them to the
 * inherited prepRequest with an HTTP verb and a result type. Posting calls first attach a JSON
 * body with SetBodyJson and then send it. The nested classes are the JSON shapes exchanged:
 * commands, metadata and its registration subtype, and the autoplan scheme with its targets.
 */
package com.quarorix.client.zalravex;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.quarorix.liblabclient.ApiClient;
import com.quarorix.liblabclient.exception.MethodNotAllowedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class JoyPlus extends ApiClient {
    public JoyPlus(String sClient) {
        super("joyplus",sClient);
        // Clears the inherited trailing-slash flag before any request is built; none of the paths
        // used below end in a slash.
        uriUsesTrailingSlash = false;
    }
    
    /**
     * Passing the class token makes the inherited builder return a JoyPlus with username and
     * password auth.
     */
    public static JoyPlus Build(String sClient, String sAuthUsername, String sAuthPassword) {
        return Build(sClient, sAuthUsername, sAuthPassword, JoyPlus.class);
    }

    /* Generically, common ways to build it, you dont need to rewrite these */
    public static JoyPlus Build(String sClient, String JwToken) {
        return Build(sClient, JwToken, JoyPlus.class);
    }
    
    public JoyPlusMetaData getMetaData() {
        return prepRequest(ApiClient.GET, "JoyPlusLabHost", "", JoyPlusMetaData.class);
    }
    
    /**
     * Holding the instance lock keeps SetBodyJson and the POST together, so another synchronized
     * call on this client cannot replace the body in between.
     */
    public synchronized void register(JoyPlusRegistration registrationInfo) {
        this.SetBodyJson(registrationInfo);
        prepRequest(ApiClient.POST, "JoyPlusLabHost", "", Void.class);
    }
    
    public AutoplanScheme getAutoplan() {
        return prepRequest(ApiClient.GET, "JoyPlusLabHost", "autoplan", AutoplanScheme.class);
    }
    
    public synchronized void setupAutoplan(AutoplanScheme as) {
        this.SetBodyJson(as);
        prepRequest(ApiClient.POST, "JoyPlusLabHost", "autoplan", Void.class);
    }
    
    /**
     * Sends DELETE to the autoplan path with no body; unlike the other calls it declares
     * MethodNotAllowedException.
     */
    public void resetAutoplan() throws MethodNotAllowedException {
        prepRequest(ApiClient.DELETE, "JoyPlusLabHost", "autoplan", Void.class);
    }
    
    /**
     * Fills a null or empty key with this client's sWho before serializing, which also changes the
     * caller's Command object.
     */
    public synchronized void sendCommand(Command cmd) {
        if(StringUtils.isEmpty(cmd.key)) {
            cmd.key = this.sWho;
        }
        this.SetBodyJson(cmd);
        prepRequest(ApiClient.POST, "JoyPlusLabHost", "cmd", Void.class);
    }
    
    /**
     * JSON body for the cmd endpoint, stamped with the construction time in milliseconds;
     * setFanSpeed(2).withSecretKey(k) yields data {set: {pfan: 2}, dsecretkey: k}.
     */
    public static class Command {
        public String key;
        public final String event = "device.joy.command";
        public Map<String, Object> data;
        public Long timestamp;
        
        public Command(Map<String, Object> set) {
            this.timestamp = System.currentTimeMillis();
            this.data = new HashMap<>();
            this.data.put("set", set);
        }
        
        public Command() {
            this.timestamp = System.currentTimeMillis();
            this.data = new HashMap<>();
        }
        
        /**
         * Adds the key beside "set" in data and returns this, so it chains after a factory.
         */
        public Command withSecretKey(String dsecretkey) {
        	this.data.put("dsecretkey", dsecretkey);
        	return this;
        }
        
        public static Command setFanSpeed(int fan) {
            Map<String, Object> set = new HashMap<>();
            set.put("pfan", fan);
            return new Command(set);
        }
        
        public static Command childLockOn() {
            Map<String, Object> set = new HashMap<>();
            set.put("pflags_set", 8);
            return new Command(set);
        }
        
        /**
         * Same value 8 as childLockOn, but under pflags_unset instead of pflags_set.
         */
        public static Command childLockOff() {
            Map<String, Object> set = new HashMap<>();
            set.put("pflags_unset", 8);
            return new Command(set);
        }
    }
    
    public static class JoyPlusMetaData {
        public String id;
        public String name;
        public Double[] location;
        @JsonProperty("firmware_version")
        public String firmwareVersion;
        @JsonProperty("firmware_update")
        public String firmwareUpdate;
    }
    
    public static class JoyPlusRegistration extends JoyPlusMetaData {
        public String username;
        public String secretKey;
    }
    
    public static class AutoplanScheme {
    	/**
    	 * Starts as an empty list so callers can add targets without a null check.
    	 */
    	public List<AutoplanSensorTarget> sensors = new ArrayList<>();
        public AutoplanOutdoorTarget outdoor;
        @JsonProperty("is_generated")
        public Boolean isGenerated;
    }
    public static class AutoplanSensorTarget {
        public AutoplanSensorTarget() {
        }
    	public AutoplanSensorTarget(String id, Float targetPm25) {
    		this.id = id;
    		this.targetPm25 = targetPm25;
    	}
        public String id;
        /**
         * Jackson treats this as one literal property name containing a dot, not as a nested
         * object.
         */
        @JsonProperty("target.pm25")
        public Float targetPm25;
    }
    public static class AutoplanOutdoorTarget {
        public String id;
        @JsonProperty("strength_bias")
        public Integer strengthBias;
    }
    
}
