package com.quarorix.liblabclient.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Resolves the host root (scheme, host, port) of each "lab" from the classpath file
 * /labhosts.properties: key "labKey.ENV", then "ENV", then "default".
 */
public abstract class ServiceResolver {

    public enum Environment {
        LOCAL, UAT, PROD;

        public String GetBaseUrl() {
            return HOSTS.getProperty(name(), HOSTS.getProperty("default"));
        }
    }

    private static final Properties HOSTS = new Properties();

    static {
        try (InputStream in = ServiceResolver.class.getResourceAsStream("/labhosts.properties")) {
            HOSTS.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Per-user regional host; when set it overrides every lab host.
     */
    public static String USER_API_DOMAIN = null;

    protected Environment eEnvironnement = Environment.LOCAL;

    public static void setUserApiDomain(String sDomain) {
        USER_API_DOMAIN = sDomain;
    }

    public String GetLabAdrs(String sLabKey, Environment eEnv) {
        if (!StringUtils.isEmpty(USER_API_DOMAIN)) {
            return USER_API_DOMAIN;
        }
        return HOSTS.getProperty(sLabKey + "." + eEnv.name(), eEnv.GetBaseUrl());
    }
}
