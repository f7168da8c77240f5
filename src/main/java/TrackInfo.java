/**
 * Fixed description of one track: resource index, channel, format type, volume and loop flag, plus
 * the data owner and offset; the constructor ignores its unused flag.
 */
final class TrackInfo {
    final int resourceIndex;
    final int channel;
    final int type;
    final int volume;
    final boolean loop;
    final int dataOwner;
    final int dataOffset;

    TrackInfo(int resourceIndex, int channel, int type, int volume, boolean loop, boolean unused, int dataOwner, int dataOffset) {
        this.resourceIndex = resourceIndex;
        this.channel = channel;
        this.type = type;
        this.loop = loop;
        this.volume = volume;
        this.dataOwner = dataOwner;
        this.dataOffset = dataOffset;
    }
}
