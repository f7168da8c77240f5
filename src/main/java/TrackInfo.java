final class TrackInfo {
    /**
     * Index into the shared resources array that holds the encoded audio bytes.
     */
    final int resourceIndex;
    /**
     * Channel selector, also used to look up the channel volume; channel 1 is gated by the music
     * setting.
     */
    final int baseVolume;
    /**
     * 1 MIDI, 2 WAV, 3 MPEG; any other value leaves the content type null.
     */
    final int type;
    final int volume;
    final boolean loop;
    final int fadeInMs;
    final int fadeOutMs;

    TrackInfo(int resourceIndex, int baseVolume, int type, int volume, boolean loop, boolean unused, int fadeInMs, int fadeOutMs) {
        this.resourceIndex = resourceIndex;
        this.baseVolume = baseVolume;
        this.type = type;
        this.loop = loop;
        this.volume = volume;
        this.fadeInMs = fadeInMs;
        this.fadeOutMs = fadeOutMs;
    }
}
