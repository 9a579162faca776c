/*
 * Plain holder that pairs a playlist of AudioFile entries with a bgm string; the setters store the
 * references they are given.
 */
package com.mirabex.mobile.object;

import java.util.List;

public class AudioResponse {
    private List<AudioFile> playlist;
    private String bgm;

    public List<AudioFile> getPlaylist() {
        return playlist;
    }

    public void setPlaylist(List<AudioFile> playlist) {
        this.playlist = playlist;
    }

    public String getBgm() {
        return bgm;
    }

    public void setBgm(String bgm) {
        this.bgm = bgm;
    }
}
