/*
 * Decides which heatmap countries and high-resolution overlay tiles fall inside the visible map
 * area, converts coordinates between Google Maps and Mapbox types, and builds Mapbox quads for
 * placing overlay images. getImgOverlayTiles first narrows the heatmap to visible countries
 * through getDisplayCountries, then filters each remaining country's tiles against the same screen
 * bounds. Both steps rely on areBoundsVisible, which treats each axis as a closed interval and
 * requires overlap on both. doBoundsIntersect answers a similar question by a different path,
 * converting bounds to RectF and comparing edges. The object holds no mutable state apart from the
 * lazily built log tag.
 */
package com.zalravex.blueairandroid.utilities

import android.graphics.RectF
import android.util.Log
import com.zalravex.blueairandroid.models.BreezometerBounds
import com.zalravex.blueairandroid.models.BreezometerCountry
import com.zalravex.blueairandroid.models.BreezometerHeatmap
import com.zalravex.blueairandroid.models.BreezometerHighResImgOverlayTile
import com.google.android.gms.maps.model.LatLngBounds
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngQuad

object MapUtils {
    private val LOG_TAG: String by lazy { MapUtils::class.java.simpleName }

    /**
     * Maps west longitude to left, north latitude to top, east longitude to right and south
     * latitude to bottom, so for ordered bounds top is greater than or equal to bottom, the
     * reverse of screen coordinates.
     */
    private fun boundsToRectF(bounds: LatLngBounds): RectF {
        return RectF(
            bounds.southwest.longitude.toFloat(),
            bounds.northeast.latitude.toFloat(),
            bounds.northeast.longitude.toFloat(),
            bounds.southwest.latitude.toFloat()
        )
    }

    /**
     * Rejects the pair when one rectangle lies wholly east of the other, or wholly south, since
     * a.top < b.bottom means a's north edge is below b's south edge. Shared edges count as
     * intersecting: a spanning latitude 0..10 and b spanning 10..20 gives 10 < 10 false and 20 < 0
     * false, so the result is true.
     */
    private fun rectsIntersect(a: RectF, b: RectF): Boolean {
        if (a.left > b.right || b.left > a.right) {
            return false
        }
        return !(a.top < b.bottom || b.top < a.bottom)
    }

    /**
     * Passes the corner values positionally as southwest latitude, southwest longitude, northeast
     * latitude, northeast longitude.
     */
    private fun getScreenBounds(mapBounds: LatLngBounds): BreezometerBounds {
        return BreezometerBounds(
            mapBounds.southwest.latitude,
            mapBounds.southwest.longitude,
            mapBounds.northeast.latitude,
            mapBounds.northeast.longitude
        )
    }

    @JvmStatic
    fun getDisplayCountries(
        currentMapBound: LatLngBounds,
        breezometerHeatmap: BreezometerHeatmap
    ): List<BreezometerCountry> {
        val screenBounds = getScreenBounds(currentMapBound)
        // An empty countries list yields an empty result.
        return breezometerHeatmap.countries.filter { country ->
            areBoundsVisible(screenBounds, country.countryBounds)
        }
    }

    @JvmStatic
    fun getImgOverlayTiles(
        currentMapBound: LatLngBounds,
        breezometerHeatmap: BreezometerHeatmap
    ): List<BreezometerHighResImgOverlayTile> {
        val screenBounds = getScreenBounds(currentMapBound)
        // Tiles are only checked when their country's bounds overlap the screen, so a tile
        // belonging to an off-screen country is never returned.
        val displayCountries = getDisplayCountries(currentMapBound, breezometerHeatmap)
        return displayCountries.flatMap { country ->
            country.highResolutionImageOverlayTiles.filter { region ->
                areBoundsVisible(screenBounds, region.breezometerBounds)
            }
        }
    }


    /**
     * Checks the Y axis boundaries first.
     * If the Y-axis bounds of the resource are visible on the Y-axis, then proceed to check X-axis.
     */
    @JvmStatic
    fun areBoundsVisible(
        screenBounds: BreezometerBounds,
        breezometerAreaBounds: BreezometerBounds
    ): Boolean {
        // The && short-circuits, so the second axis is evaluated only when the first overlaps.
        return yAxisInRange(screenBounds, breezometerAreaBounds)
                && xAxisInRange(screenBounds, breezometerAreaBounds)
    }

    @JvmStatic
    private fun yAxisInRange(
        screenBounds: BreezometerBounds,
        areaBounds: BreezometerBounds
    ): Boolean {
        // The axis named Y here holds longitudes. The test is inclusive: an area spanning 5..10
        // against a screen spanning 10..20 gives 5 > 20 false and 10 < 10 false, so it counts as
        // visible.
        val SCREEN_Y_MAX = screenBounds.neLng
        val SCREEN_Y_MIN = screenBounds.swLng

        val AREA_Y_MAX = areaBounds.neLng
        val AREA_Y_MIN = areaBounds.swLng

        return !(AREA_Y_MIN > SCREEN_Y_MAX || AREA_Y_MAX < SCREEN_Y_MIN)
    }

    @JvmStatic
    private fun xAxisInRange(
        screenBounds: BreezometerBounds,
        areaBounds: BreezometerBounds
    ): Boolean {
        // The axis named X here holds latitudes, compared with the same inclusive overlap rule.
        val SCREEN_X_MAX = screenBounds.neLat
        val SCREEN_X_MIN = screenBounds.swLat

        val AREA_X_MAX = areaBounds.neLat
        val AREA_X_MIN = areaBounds.swLat

        return !(AREA_X_MIN > SCREEN_X_MAX || AREA_X_MAX < SCREEN_X_MIN)
    }

    @JvmStatic
    fun convertToMapBoxLatLng(oldLatLng: com.google.android.gms.maps.model.LatLng): LatLng {
        return LatLng(oldLatLng.latitude, oldLatLng.longitude)
    }

    @JvmStatic
    fun convertToGoogleLatLng(mbLatLng: LatLng): com.google.android.gms.maps.model.LatLng {
        return com.google.android.gms.maps.model.LatLng(
            mbLatLng.latitude,
            mbLatLng.longitude
        )
    }

    @JvmStatic
    fun convertToGoogleLatLngBounds(mbLatLng: com.mapbox.mapboxsdk.geometry.LatLngBounds): LatLngBounds {
        // Each axis is checked and swapped on its own, so after both blocks sw holds the smaller
        // latitude and longitude and ne the larger ones.
        var sw = convertToGoogleLatLng(mbLatLng.southWest)
        var ne = convertToGoogleLatLng(mbLatLng.northEast)
        if (sw.latitude > ne.latitude) {
            Log.w(
                LOG_TAG,
                "convertToGoogleLatLngBounds: switch lats since sw.latitude > ne.latitude" +
                        ", sw = $sw, new = $ne"
            )
            // With sw latitude 10 and ne latitude 5, ne takes 10 and sw takes 5 while both keep
            // their longitudes; temp saves ne's latitude before ne is replaced.
            val temp = ne
            ne = com.google.android.gms.maps.model.LatLng(sw.latitude, ne.longitude)
            sw = com.google.android.gms.maps.model.LatLng(temp.latitude, sw.longitude)
        }
        if (sw.longitude > ne.longitude) {
            Log.w(
                LOG_TAG,
                "convertToGoogleLatLngBounds: switch longs since sw.longitude > ne.longitude" +
                        ", sw = $sw, new = $ne"
            )
            // temp saves sw's longitude because sw is reassigned before ne is built.
            val temp = sw
            sw = com.google.android.gms.maps.model.LatLng(sw.latitude, ne.longitude)
            ne = com.google.android.gms.maps.model.LatLng(ne.latitude, temp.longitude)
        }
        return LatLngBounds(sw, ne)
    }

    @JvmStatic
    fun convertToGoogleLatLngBounds(breezoBounds: BreezometerBounds): LatLngBounds {
        // Unlike the Mapbox overload, the corners are not reordered here, so swLat must not exceed
        // neLat.
        return LatLngBounds(
            com.google.android.gms.maps.model.LatLng(breezoBounds.swLat, breezoBounds.swLng),
            com.google.android.gms.maps.model.LatLng(breezoBounds.neLat, breezoBounds.neLng)
        )
    }

    @JvmStatic
    fun doBoundsIntersect(
        boundsA: BreezometerBounds,
        boundsB: com.mapbox.mapboxsdk.geometry.LatLngBounds
    ): Boolean {
        // Only the Mapbox side goes through corner normalization; boundsA is converted as given.
        return doBoundsIntersect(
            convertToGoogleLatLngBounds(boundsA),
            convertToGoogleLatLngBounds(boundsB)
        )
    }

    @JvmStatic
    fun doBoundsIntersect(
        boundsA: LatLngBounds,
        boundsB: LatLngBounds
    ): Boolean {
        val a: RectF = boundsToRectF(boundsA)
        val b: RectF = boundsToRectF(boundsB)

        return rectsIntersect(a, b)
    }

    @JvmStatic
    fun getLatLngQuadFromCountry(country: BreezometerCountry): LatLngQuad {
        // The corners are passed to LatLngQuad as (neLat, swLng), (neLat, neLng), (swLat, neLng),
        // (swLat, swLng), which is top-left, top-right, bottom-right, bottom-left. Building each
        // point through a Google LatLng first clamps latitude to -90..90 and wraps longitude into
        // -180..180.
        val neLatLng = convertToMapBoxLatLng(
            com.google.android.gms.maps.model.LatLng(
                country.countryBounds.neLat,
                country.countryBounds.neLng
            )
        )
        val nwLatLng = convertToMapBoxLatLng(
            com.google.android.gms.maps.model.LatLng(
                country.countryBounds.swLat,
                country.countryBounds.neLng
            )
        )
        val seLatLng = convertToMapBoxLatLng(
            com.google.android.gms.maps.model.LatLng(
                country.countryBounds.neLat,
                country.countryBounds.swLng
            )
        )
        val swLatLng = convertToMapBoxLatLng(
            com.google.android.gms.maps.model.LatLng(
                country.countryBounds.swLat,
                country.countryBounds.swLng
            )
        )
        return LatLngQuad(seLatLng, neLatLng, nwLatLng, swLatLng)
    }

    @JvmStatic
    fun getLatLngQuadFromRegion(region: BreezometerHighResImgOverlayTile): LatLngQuad {
        // Uses the same corner order and Google LatLng round trip as getLatLngQuadFromCountry,
        // reading the tile's corners through its getters.
        val neLatLng = convertToMapBoxLatLng(
            com.google.android.gms.maps.model.LatLng(
                region.getNE_Lat(),
                region.getNE_Lng()
            )
        )
        val nwLatLng = convertToMapBoxLatLng(
            com.google.android.gms.maps.model.LatLng(
                region.getSW_Lat(),
                region.getNE_Lng()
            )
        )
        val seLatLng = convertToMapBoxLatLng(
            com.google.android.gms.maps.model.LatLng(
                region.getNE_Lat(),
                region.getSW_Lng()
            )
        )
        val swLatLng = convertToMapBoxLatLng(
            com.google.android.gms.maps.model.LatLng(
                region.getSW_Lat(),
                region.getSW_Lng()
            )
        )
        return LatLngQuad(seLatLng, neLatLng, nwLatLng, swLatLng)
    }

}
