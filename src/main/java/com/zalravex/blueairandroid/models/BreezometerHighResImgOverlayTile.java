/*
 * Holds one overlay image tile: a relative image path, the south-west and north-east corners of
 * the area it covers, and a loaded flag. getBreezometerBounds builds a new BreezometerBounds from
 * the four corners on each call. getDownloadURL joins base_URL and the path, so setBase_URL must
 * be called first.
 */
package com.zalravex.blueairandroid.models;

public class BreezometerHighResImgOverlayTile {
    private String Image_Path;
    private String base_URL;
    private double SW_Lat;
    private double SW_Lng;
    private double NE_Lat;
    private double NE_Lng;
    /**
     * Starts false on every new tile, including copies, since neither constructor sets it.
     */
    private boolean loaded = false;

    /**
     * Copies the path and the four corners only; base_URL stays null and loaded stays false, so a
     * copy needs setBase_URL before getDownloadURL is used.
     */
    public BreezometerHighResImgOverlayTile(BreezometerHighResImgOverlayTile breezometerHighResImgOverlayTile) {
        Image_Path = breezometerHighResImgOverlayTile.getImagePath();
        SW_Lat = breezometerHighResImgOverlayTile.getSW_Lat();
        SW_Lng = breezometerHighResImgOverlayTile.getSW_Lng();
        NE_Lat = breezometerHighResImgOverlayTile.getNE_Lat();
        NE_Lng = breezometerHighResImgOverlayTile.getNE_Lng();
    }

    public BreezometerHighResImgOverlayTile(String imgPath, double swLat, double swLng, double neLat, double neLng){
        Image_Path = imgPath;
        SW_Lat = swLat;
        SW_Lng = swLng;
        NE_Lat = neLat;
        NE_Lng = neLng;
    }

    public String getImagePath() {
        return Image_Path;
    }

    public void setImagePath(String imagePath) {
        this.Image_Path = imagePath;
    }

    public BreezometerBounds getBreezometerBounds(){
        return new BreezometerBounds(SW_Lat, SW_Lng, NE_Lat, NE_Lng);
    }

    public double getSW_Lat() {
        return SW_Lat;
    }

    public void setSW_Lat(double SW_Lat) {
        this.SW_Lat = SW_Lat;
    }

    public double getSW_Lng() {
        return SW_Lng;
    }

    public void setSW_Lng(double SW_Lng) {
        this.SW_Lng = SW_Lng;
    }

    public double getNE_Lat() {
        return NE_Lat;
    }

    public void setNE_Lat(double NE_Lat) {
        this.NE_Lat = NE_Lat;
    }

    public double getNE_Lng() {
        return NE_Lng;
    }

    public void setNE_Lng(double NE_Lng) {
        this.NE_Lng = NE_Lng;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getBase_URL() {
        return base_URL;
    }

    public void setBase_URL(String base_URL) {
        this.base_URL = base_URL;
    }

    public String getDownloadURL(){
        return base_URL+Image_Path;
    }
}
