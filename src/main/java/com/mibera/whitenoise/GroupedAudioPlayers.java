/*
 * Keeps an ordered group of looped players, each wrapped with its stored volume percentage, a
 * sound position and a play flag, and drives them together or by index. Percentages are clamped to
 * 0 to 100 and mapped onto a logarithmic 0.0 to 1.0 gain before reaching a player. Indices follow
 * the order of add calls and stay valid until release empties the list. Methods that change the
 * list or drive players lock on the list itself.
 */
package com.mibera.whitenoise;

import java.util.ArrayList;

public class GroupedAudioPlayers {

    private ArrayList<AudioPlayerHolder> players = new ArrayList<AudioPlayerHolder>();

    GroupedAudioPlayers(){
    }

    public void add(LoopedPlayer audioPlayer, int iVolume, int iCurSoundPos, boolean bPlayerPlay){
        synchronized(players) {
            players.add(new AudioPlayerHolder(audioPlayer, iVolume, iCurSoundPos, bPlayerPlay));
        }
    }

    /**
     * Returns null instead of throwing when the index is at or past the end.
     */
    public AudioPlayerHolder get(int idx){
        if (idx<players.size())
            return players.get(idx);
        return null;
    }

    public int size(){
        return players.size();
    }

    /**
     * Every non-null player is released before the list is cleared, so afterwards size() is 0.
     */
    public void release(){
        synchronized(players) {
            for (int i=0; i<players.size(); i++){
                LoopedPlayer pl = players.get(i).audioPlayer;
                if(pl!=null)pl.release();
            }
            players.clear();
        }
    }

    public void setVolume(int iVolume){

        synchronized(players) {
            for (int i = 0; i < players.size(); i++) {
                // Only the first pass can change iVolume here, so every holder gets the same
                // clamped value.
                if(iVolume<0)iVolume=0;
                else if(iVolume>100)iVolume=100;
                players.get(i).iVolume = iVolume;
                // Gain is 1 - ln(100 - v)/ln(100): v=0 gives 0, v=50 gives about 0.15 and v=90
                // gives 0.5. At v=100, ln(0) is negative infinity, the result is positive
                // infinity, and the clamp below turns it into 1.0.
                float log1 = (float) (Math.log(100 - iVolume));
                float log2 = (float) (Math.log(100));
                float fValue = 1.0f - (log1 / log2);
                if(fValue<0.0f)fValue=0.0f; else if(fValue>1.0f)fValue=1.0f;

                LoopedPlayer pl = players.get(i).audioPlayer;
                if (pl != null) {
                    pl.setVolume(fValue);
                }
            }
        }
    }

    /**
     * Uses the same curve for one index. The clamped percentage is always stored, but the gain
     * reaches the player only if it is non-null and playing. An index at or past the end is
     * ignored.
     */
    public void setVolume(int iPlayerNo, int iVolume){
        synchronized(players) {
            if (iPlayerNo < players.size()) {
                boolean bNoError = false;
                if(iVolume<0)iVolume=0;
                else if(iVolume>100)iVolume=100;
                players.get(iPlayerNo).iVolume = iVolume;
                iVolume = 100 - iVolume;
                float log1 = (float) (Math.log(iVolume));
                float log2 = (float) (Math.log(100));
                float fValue = 1.0f - (log1 / log2);
                if(fValue<0.0f)fValue=0.0f; else if(fValue>1.0f)fValue=1.0f;

                LoopedPlayer pl = players.get(iPlayerNo).audioPlayer;
                if (pl != null) {
                    bNoError = true;
                }
                // Because bNoError is false for a null player, the short-circuit keeps isPlaying
                // from being called on null.
                if (bNoError && pl.isPlaying()) pl.setVolume(fValue);
            }
        }
    }

    /**
     * Starts only flagged players that are not already running, so a second call restarts nothing.
     */
    public void start(){
        synchronized(players) {
            for (int i = 0; i < players.size(); i++) {
                AudioPlayerHolder pl = players.get(i);
                if(pl!=null) {
                    LoopedPlayer pl2 = pl.audioPlayer;
                    if (pl.play && pl2!=null) {
                        if (!pl2.isPlaying()) pl2.start();
                    }
                }
            }
        }
    }

    public void stop(){
        synchronized(players) {
            for (int i = 0; i < players.size(); i++) {
                if(players.get(i)!=null) {
                    LoopedPlayer pl = players.get(i).audioPlayer;
                    if (pl != null && pl.isPlaying()) pl.stop();
                }
            }
        }
    }

    public void pause(){
        synchronized(players) {
            for (int i = 0; i < players.size(); i++) {
                if(players.get(i)!=null) {
                    LoopedPlayer pl = players.get(i).audioPlayer;
                    if (pl != null && pl.isPlaying()) pl.pause();
                }
            }
        }
    }

    /**
     * Stops players that are running although their holder's play flag is false.
     */
    public void stopUnwantedPlayers(){
        synchronized(players) {
            for (int i = 0; i < players.size(); i++) {
                AudioPlayerHolder tmpHolder = players.get(i);
                if(tmpHolder!=null) {
                    LoopedPlayer pl = players.get(i).audioPlayer;
                    if (tmpHolder.play == false && pl != null) {
                        if (pl.isPlaying()) pl.stop();
                    }
                }
            }
        }
    }

    public int getSecondsToEnd(int iPlayerNo) {
        int iSeconds = 0;
        if (players.size() > iPlayerNo) {
            LoopedPlayer tmpPlayer = players.get(iPlayerNo).audioPlayer;
            if (tmpPlayer != null) {
                // Integer division truncates to whole seconds: 65400 ms duration at position 5000
                // ms gives 60. A negative result is clamped to 0 below.
                iSeconds = (tmpPlayer.getDuration() - tmpPlayer.getCurrentPosition())/1000;
            }
        }
        if(iSeconds<0)iSeconds=0;
        return iSeconds;
    }

    public int getTrackDuration(int iPlayerNo) {
        int iSeconds = 0;
        if (players.size() > iPlayerNo) {
            LoopedPlayer tmpPlayer = players.get(iPlayerNo).audioPlayer;
            if (tmpPlayer != null) {
                iSeconds = tmpPlayer.getDuration()/1000;
            }
        }
        if(iSeconds<0)iSeconds=0;
        return iSeconds;
    }

    public void setTrackPosition(int iPlayerNo, int iPos) {
        if (players.size() > iPlayerNo) {
            LoopedPlayer tmpPlayer = players.get(iPlayerNo).audioPlayer;
            if (tmpPlayer != null) {
                tmpPlayer.setTrackPosition(iPos);
            }
        }
    }

    public int getMaxPlayerVolume(){
        int iVolume = 0;
        for(int i=0; i<players.size(); i++) {
            iVolume = Math.max(iVolume, players.get(i).iVolume);
        }
        return iVolume;
    }

    public void updateVolume(int iGlobalVolume) {
        for(int i=0; i<players.size(); i++) {
            updateVolume(i, iGlobalVolume);
        }
    }

    /**
     * setVolume stores the clamped sum as the holder's new iVolume, so local 40 plus global 30
     * leaves 70 stored, and the next call starts from 70.
     */
    public void updateVolume(int iPlayerNo, int iGlobalVolume){
        if(iPlayerNo>=players.size())
            return;
        int iLocalVolume = players.get(iPlayerNo).iVolume;
        setVolume(iPlayerNo, iLocalVolume+iGlobalVolume);
    }

    public class AudioPlayerHolder{
        protected AudioPlayerHolder(LoopedPlayer audioPlayer, int iVolume, int iCurSoundPos, boolean play){
            this.audioPlayer = audioPlayer;
            this.iVolume     = iVolume;
            this.soundPos    = iCurSoundPos;
            this.play        = play;
        }
        public LoopedPlayer audioPlayer;
        public int          iVolume;
        public int          soundPos;
        public boolean      play;
    }
}
