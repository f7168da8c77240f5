/*
 * Plays one track through the MIDP media API and supplies the player calls that the inherited
 * FadeController fade logic relies on. loadPlayer builds a Player from the track's bytes and picks
 * a MIME type from track.type, and releasePlayer closes that player. startPlayer rewinds, sets the
 * starting volume through the inherited setVolume (which calls back into applyVolume) and starts
 * playback. As the registered listener, it calls AppTHQsusi.playChannel for the track's channel
 * when the audio device becomes available.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class AudioTrack extends FadeController implements PlayerListener {
    /**
     * Null until loadPlayer finishes creating a player, and set back to null by releasePlayer.
     */
    private Player player;

    protected final void loadPlayer() {
        // This lookup and cast run before the try, so an exception here leaves loadPlayer instead
        // of being swallowed.
        byte[] data = (byte[]) AppTHQsusi.trackData[track.resourceIndex];

        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            String contentType = null;

            // Types 1, 2 and 3 map to MIDI, WAV and MPEG; any other type leaves contentType null,
            // and MMAPI then tries to detect the format from the stream.
            switch (track.type) {
                case 1:
                    contentType = "audio/midi";
                    break;
                case 2:
                    contentType = "audio/x-wav";
                    break;
                case 3:
                    contentType = "audio/mpeg";
                    break;
                default:
                    break;
            }
            
            Player newPlayer = Manager.createPlayer(inputStream, contentType);
            newPlayer.addPlayerListener(this);
            // In MMAPI a loop count of -1 repeats indefinitely and 1 plays once.
            newPlayer.setLoopCount(track.loop ? -1 : 1);
            // If realize or prefetch fails, the player is still kept; applyVolume checks the state
            // before it asks for controls.
            try {
                newPlayer.realize();
                newPlayer.prefetch();
            } catch (Exception ex) {
            }
            inputStream.close();
            // The player is assigned only after creation succeeds, so a failed load leaves the
            // previous value, which is null after releasePlayer.
            player = newPlayer;
        } catch (Exception ex) {
        }
    }

    protected final void releasePlayer() {
        // A player is never closed twice.
        if (player != null && player.getState() != Player.CLOSED) {
            player.close();
        }
        player = null;
    }

    /**
     * FadeController.startPlayback treats null as "not loaded" and reloads the track.
     */
    protected final Object getPlayer() {
        return player;
    }

    /**
     * Any exception, including a null player, turns into false instead of propagating.
     */
    protected final boolean startPlayer(int startVolume) {
        try {
            player.setMediaTime(0);
            setVolume(startVolume);
            player.start();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    protected final void stopPlayer() {
        try {
            player.stop();
        } catch (Exception ex) {
        }
    }

    protected final void applyVolume(int volume) {
        // An unrealized player has no controls yet.
        if (player.getState() != Player.UNREALIZED) {
            // Levels reaching this call have already been clamped to 1..100 by
            // FadeController.setVolume.
            Control volumeControl = ((Controllable) player).getControl("VolumeControl");
            if (volumeControl != null) {
                ((VolumeControl) volumeControl).setLevel(volume);
            }
        }
    }

    protected final boolean isStarted() {
        if (player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public final void playerUpdate(Player playerInstance, String eventType, Object eventData) {
        // Only deviceAvailable triggers an action; the other events are ignored.
        if ("deviceAvailable".equals(eventType)) {
            AppTHQsusi.playChannel(track.channel);
        } else if ("deviceUnavailable".equals(eventType)) {
        } else if ("endOfMedia".equals(eventType)) {
        }
    }
}
