package javax.microedition.media.impl;

import javax.microedition.media.MediaException;

// One playable asset. It can be released and reopened via open()/release().
interface Backend {

    /**
     * Must be callable again after release().
     */
    void open() throws MediaException;

    // Starts (or continues) playback. onEnd fires once when playback ends on its own;
    // it does not fire on pause() or release().
    void play(int loops, Runnable onEnd);

    void pause();

    void release();

    /**
     * Times are in microseconds.
     */
    long durationUs();

    long positionUs();

    void setPositionUs(long us);
}
