// Stand-in for AppUpdater's Update (not served): the latest release named by the update feed.
package com.github.javiersantos.appupdater.objects;

public class Update {
    private final String latestVersion;
    public final Integer latestVersionCode;
    public final String url;
    public final String releaseNotes;

    public Update(String latestVersion, Integer latestVersionCode, String url, String releaseNotes) {
        this.latestVersion = latestVersion;
        this.latestVersionCode = latestVersionCode;
        this.url = url;
        this.releaseNotes = releaseNotes;
    }

    public String getLatestVersion() {
        return latestVersion;
    }
}
