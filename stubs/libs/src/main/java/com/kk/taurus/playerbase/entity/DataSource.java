// Stand-in for the PlayerBase library (com.kk.taurus.playerbase) in this project: only the members the app calls; plays through android.media.MediaPlayer.
package com.kk.taurus.playerbase.entity;

/** What to play: a url or file path, a title and the position to start from (ms). */
public class DataSource {
    private String data;
    private String title;
    private int startPos;

    public DataSource() {
    }

    public DataSource(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStartPos() {
        return startPos;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }
}
