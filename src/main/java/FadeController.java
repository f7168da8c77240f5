/**
 * Drives one track's volume and play state, using a state machine in which 0 is stopped, 1 is
 * fading in, 2 is at target, 3 is fading out and 4 is a looping track parked by resetTrack until
 * resume. startPlayback, fadeTo and fadeOut record fromVolume, targetVolume, fadeStartTime and
 * fadeDuration. Each update call interpolates linearly, so a fade from 0 to 80 over 1000 ticks
 * gives 20 after 250 ticks. When the target is reached, update moves state 1 to 2, and it stops
 * the player when a state-3 fade reaches zero. setVolume scales the volume by channel level/4 and
 * clamps it to 1..100, and subclasses supply the player calls.
 */
abstract class FadeController {
    protected TrackInfo track;
    private int state;
    private int currentVolume;
    private int fromVolume;
    private int fadeStartTime;
    private int fadeDuration;
    int targetVolume;
    
    public final void setTrack(TrackInfo info) {
        if (info != null) 
            releasePlayer();
        
        track = info;
        loadPlayer();
    }

    public final void resetTrack(boolean fadeOut) {
        if (track == null) 
            return;
        
        // looping tracks that were playing are parked in state 4 so they can be resumed
        int newState = (track.channel != 0 && track.loop) && (state != 3 && state != 0) ? 4 : 0;
        fadeOut(0);
        state = newState;
    }
    
    public final void resume() {
        if (state != 4 ||  track == null) 
            return;
        
        if (track.channel != 1 || AppTHQsusi.isChannelEnabled())
            startPlayback(0, targetVolume);
    }
    
    public final void fadeTo(int fadeTime, int targetVolume) {
        if (currentVolume == targetVolume) {
            this.targetVolume = targetVolume;
            state = ((targetVolume != 0)?2:0);
        } else if (state == 4) {
            this.targetVolume = targetVolume;
        } else if (fadeTime != 0) {
            state = 1;
            fromVolume = currentVolume;
            this.targetVolume = targetVolume;
            fadeStartTime = AppTHQsusi.getTicks();
            fadeDuration = fadeTime;
        } else {
            state = 2;
            setVolume(targetVolume);
            this.targetVolume = targetVolume;
        }
    }

    public final boolean startPlayback(int fadeTime, int targetVolume) {
        this.targetVolume = targetVolume;
        
        if (getPlayer() == null) 
            setTrack(track);

        if (fadeTime != 0) {
            state = 1;
            fromVolume = 0;
            currentVolume = fromVolume;
        } else {
            state = 2;
            currentVolume = targetVolume;
        }

        boolean started = tryStart(currentVolume);
        fadeStartTime = AppTHQsusi.getTicks();
        fadeDuration = fadeTime;
        return started;
    }

    private boolean tryStart(int initialVolume) {
        try {
            return startPlayer(initialVolume);
        } catch (Exception e) {
            return false;
        }
    }

    private void stopAndReset() {
        try {
            currentVolume = 0;
            stopPlayer();
        } catch (Exception e) {
            
        }
    }

    public final boolean isPlaying(boolean checkFinishedState) {
        if (track == null) 
            return false;

        switch (state) {
            case 0:
                // State 0 reports true only while the player is still started.
                return (getPlayer() != null && isStarted());
            case 4:
                return true;
            default:
                return (track.loop || (getPlayer() != null && isStarted()));
        }
    }

    public final void fadeOut(int fadeTime) {
        if (state == 0) 
            return;

        if (state == 4) {
            state = 0;
            return;
        }

        if (fadeTime != 0) {
            state = 3;
            fromVolume = currentVolume;
            fadeStartTime = AppTHQsusi.getTicks();
            fadeDuration = fadeTime;
            targetVolume = 0;
        } else {
            state = 0;
            stopAndReset();
        }
    }

    public final int getVolume() {
        if (state == 0) 
            return 0;

        if (state == 3 && AppTHQsusi.getTicks() > fadeStartTime + (fadeDuration >> 1)) 
            return 0;

        return track.volume;
    }

    public final TrackInfo getTrack() {
        return track;
    }

    protected final void setVolume(int volume) {
        currentVolume = volume;
        int volumeLevel = (currentVolume * AppTHQsusi.getChannelLevel(track.channel)) / 4;
        applyVolume(AppTHQsusi.clamp(volumeLevel, 1, 100));
    }

    public final void update() {
        int adjustedVolume;
        
        if (AppTHQsusi.isChannelChanged(track.channel)) 
            setVolume(currentVolume);

        if (state != 4 && currentVolume != targetVolume) {
            if (fadeDuration == 0) {
                setVolume(targetVolume);
            } else {
                adjustedVolume = fromVolume + 
                    (targetVolume - fromVolume) * 
                    AppTHQsusi.min(AppTHQsusi.getTicks() - fadeStartTime, fadeDuration) / 
                    fadeDuration;
                setVolume(adjustedVolume);
            }
        }

        if (state == 1 && currentVolume == targetVolume) 
            state = 2;
        
        if (state == 3 && targetVolume == 0 && currentVolume == 0) {
            state = 0;
            stopAndReset();
        }
    }

    protected abstract void applyVolume(int volume);
    protected abstract boolean isStarted();
    protected abstract void stopPlayer();
    protected abstract Object getPlayer();
    protected abstract boolean startPlayer(int initialVolume);
    protected abstract void releasePlayer();
    protected abstract void loadPlayer();
}
