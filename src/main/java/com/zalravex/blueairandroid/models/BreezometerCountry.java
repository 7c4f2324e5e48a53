/*
 * Holds a country's map overlay description: name, code, two URLs, a zoom level, its bounds, a
 * low-resolution image path, a list of high-resolution overlay tiles and a loaded flag.
 * getDownloadURL joins the base URL with the image path. setTileBaseUrl copies the base URL into
 * each tile, so it has to run after the tile list is set and again after setBaseURL. Equality and
 * hashing use only the country code.
 */
package com.zalravex.blueairandroid.models;

import java.util.List;

public class BreezometerCountry {

    //name of the country
    private String Name;

    //code of the country
    private String Country_Code;

    //base url for the low-res image and the high-res overlay tiles
    private String Base_URL;

    private String AQI_URL;

    /**
     * This value is only stored and returned; no method here uses it.
     */
    private int High_Resolution_Zoom_Level_Start;

    private BreezometerBounds Country_Bounds;

    private String Low_Resolution_Image_Path;

    private List<BreezometerHighResImgOverlayTile> High_Resolution_Image_Overlay_Tiles;

    /**
     * Starts false and changes only through setLoaded; nothing in this class sets it.
     */
    private boolean loaded = false;

    public BreezometerCountry(String name, String countryCode, String baseURL, String AQIURL, int highResolutionZoomLevelStart, BreezometerBounds countryBounds, String lowResolutionImagePath, List<BreezometerHighResImgOverlayTile> highResolutionImageOverlayTiles) {
        Name = name;
        Country_Code = countryCode;
        Base_URL = baseURL;
        AQI_URL = AQIURL;
        High_Resolution_Zoom_Level_Start = highResolutionZoomLevelStart;
        Country_Bounds = countryBounds;
        Low_Resolution_Image_Path = lowResolutionImagePath;
        High_Resolution_Image_Overlay_Tiles = highResolutionImageOverlayTiles;
    }

    /**
     * Throws NullPointerException when the tile list is null. setBaseURL and
     * setHighResolutionImageOverlayTiles do not touch the tiles, so this call is needed after
     * either of them.
     */
    public void setTileBaseUrl() {
        for (BreezometerHighResImgOverlayTile tile : High_Resolution_Image_Overlay_Tiles) {
            tile.setBase_URL(this.Base_URL);
        }
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getCountryCode() {
        return Country_Code;
    }

    public void setCountryCode(String countryCode) {
        Country_Code = countryCode;
    }

    public String getBaseURL() {
        return Base_URL;
    }

    public void setBaseURL(String baseURL) {
        Base_URL = baseURL;
    }

    public String getAqiURL() {
        return AQI_URL;
    }

    public void setAqiURL(String aqiURL) {
        AQI_URL = aqiURL;
    }

    public int getHighResolutionZoomLevelStart() {
        return High_Resolution_Zoom_Level_Start;
    }

    public void setHighResolutionZoomLevelStart(int highResolutionZoomLevelStart) {
        High_Resolution_Zoom_Level_Start = highResolutionZoomLevelStart;
    }

    public BreezometerBounds getCountryBounds() {
        return Country_Bounds;
    }

    public void setCountryBounds(BreezometerBounds countryBounds) {
        Country_Bounds = countryBounds;
    }

    public String getLowResolutionImagePath() {
        return Low_Resolution_Image_Path;
    }

    public void setLowResolutionImagePath(String lowResolutionImagePath) {
        Low_Resolution_Image_Path = lowResolutionImagePath;
    }

    public List<BreezometerHighResImgOverlayTile> getHighResolutionImageOverlayTiles() {
        return High_Resolution_Image_Overlay_Tiles;
    }

    public void setHighResolutionImageOverlayTiles(List<BreezometerHighResImgOverlayTile> highResolutionImageOverlayTiles) {
        High_Resolution_Image_Overlay_Tiles = highResolutionImageOverlayTiles;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * This is plain concatenation with no separator: a base "a/" and path "b.png" give "a/b.png",
     * and a null part appears as the text "null".
     */
    public String getDownloadURL() {
        //URL of the low-res image
        return Base_URL + Low_Resolution_Image_Path;
    }

    /**
     * Two countries are equal when their country codes match.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof BreezometerCountry)) {
            return false;
        }

        // Compares only country codes, so two entries with the same code but different URLs or
        // tiles are equal.
        return getCountryCode().equals(((BreezometerCountry) other).getCountryCode());
    }

    @Override
    public int hashCode() {
        // Hashes only the country code, matching equals, so equal countries share a hash; a null
        // code hashes to 0.
        return Country_Code == null ? 0 : Country_Code.hashCode();
    }
}
