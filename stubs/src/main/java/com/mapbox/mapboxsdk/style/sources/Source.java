// Stand-in for the Mapbox map SDK's Source (its AAR is left out: native renderer): a style source's id.
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {
    private final String id;

    Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
