/*
 * Holds an allow flag and a list of country strings.
 */
package com.zalravex.blueairandroid.models;

import java.util.List;

public class JoyCountriesConfig {
    public boolean allow;
    public List<String> countries;
}
