/*
 * Holds the sound players that make up one sound group and keeps each player's volume and play
 * state in the app's private SharedPreferences. loadPlayersSettings builds a group from three
 * resource string arrays indexed by group position: the main sound files, the additional sound
 * files and a list of index/volume pairs for each group. On an empty list it adds the main sound
 * first, so player 0 carries the group position. Every preference key is built from that position
 * plus the player index, so the store methods read players.get(0) and need a loaded group.
 */
package com.mibera.whitenoise;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;

public class PlayersGroupSettings {
	/**
	 * Mutable state of one player: soundPos is the group position for the main player but an index
	 * into the additional sound files for the others, and soundId is a raw resource id resolved at
	 * load time.
	 */
	static
	public class SoundPlayerHolder {
		public int soundVol = 0;
		public int soundId = 0;
		public int soundPos = -1;
		public boolean play = false;
		
		protected SoundPlayerHolder(int soundPos, int soundId, int soundVol) {
			this.soundVol = soundVol;
			this.soundId = soundId;
			this.soundPos = soundPos;
		}
		
		protected SoundPlayerHolder(int soundPos, int soundId, int soundVol, boolean play) {
			this.soundVol = soundVol;
			this.soundId = soundId;
			this.soundPos = soundPos;
			this.play = play;
		}
		
		/**
		 * Copies all four fields, so the copy and its source never share a holder.
		 */
		protected SoundPlayerHolder(SoundPlayerHolder SrcSPh) {
			this.soundVol = SrcSPh.soundVol;
			this.soundId = SrcSPh.soundId;
			this.soundPos = SrcSPh.soundPos;
			this.play = SrcSPh.play;
		}
	}
	
	Context context = null;
	public ArrayList<SoundPlayerHolder> players = null;
	private ArrayList<String> soundFiles = null;
	private ArrayList<String> additionalSoundFiles = null;
	/**
	 * One entry per group: a comma-separated list of additional-file index and default volume
	 * pairs.
	 */
	ArrayList<String> additionalSoundsPairs = null;

	/**
	 * Constructor
	 * @param pContext - just a basic context
	 */
	protected PlayersGroupSettings(Context pContext) {
		context = pContext;
		players = new ArrayList<SoundPlayerHolder>();
		Resources resources = pContext.getResources();
		additionalSoundFiles = new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.additional_sound_files)));
		soundFiles = new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.sound_files)));
		additionalSoundsPairs = new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.additional_sounds_pairs)));
	}
	
	/**
	 * Constructor : create a copy of an existing PlayersGroupSettings
	 * @param pContext
	 * @param PgSettings
	 */
	protected PlayersGroupSettings(Context pContext, PlayersGroupSettings PgSettings) {
		context = pContext;
		players = new ArrayList<SoundPlayerHolder>();
		Resources resources = pContext.getResources();
		additionalSoundFiles = new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.additional_sound_files)));
		soundFiles = new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.sound_files)));
		additionalSoundsPairs = new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.additional_sounds_pairs)));
		// Duplicates every holder, so volume or play changes on the copy leave the source group
		// untouched.
		for (int i = 0; i < PgSettings.size(); i++)
			players.add(new SoundPlayerHolder(PgSettings.get(i)));
	}
	
	/**
	 * 
	 * @return players count
	 */
	public int size() {
		return players.size();
	}
	
	/**
	 * Remove all players from the array
	 */
	public void removeAllPlayers() {
		players.clear();
	}
	
	/**
	 * 
	 * @param i - position of the requested player
	 * @return the player, or null if out of range
	 */
	public SoundPlayerHolder get(int i) {
		// Any index at or past the end gives null rather than an exception.
		if (i < size())
			return players.get(i);
		return null;
	}
	
	
	/**
	 * Store each player's specific settings (volume/play)
	 */
	public boolean storePlayersSettings() {
		SharedPreferences settings = context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (players.size() > 0) {
			// Keys use the main player's soundPos, the group position, not each player's own
			// soundPos, which for additional players is a file index.
			int soundPos = players.get(0).soundPos;
	        for (int i = 0; i < players.size(); i++) {
	        	// Player 0's keys are written too, but loadPlayersSettings takes the main volume
	        	// from the base-volume preference, not from these keys.
	        	editor.putInt(soundPos+"_Vol_"+i, players.get(i).soundVol);
	        	editor.putBoolean(soundPos+"_Ply_"+i, players.get(i).play);
	        }
	        return editor.commit();
		}
		// With no players nothing is written and success is still reported.
		return true;
	}

	/**
	 * Load each player's specific settings (volume/play)
	 * @param soundPos
	 */
	public boolean loadPlayersSettings(int soundPos) {
		Resources resources = context.getResources();
		SharedPreferences settings = context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// An out-of-range group position returns false and leaves players as it was. Otherwise new
		// players are appended after any that already exist.
		if (soundPos < additionalSoundsPairs.size()) {
			String sPairsString = additionalSoundsPairs.get(soundPos).replace(" ", "");
			String[] sPairs = sPairsString.split(",");
			// Example: "3, 50, 7, 80" becomes "3,50,7,80", which splits into 4 parts, so 1 + 4/2 =
			// 3 players. An empty entry splits into one part and gives only the main player. A
			// trailing odd value is dropped by the integer division.
			int playersCount = 1 + sPairs.length/2;
			int defaultVolume = settings.getInt(VolumeControl.BASE_PLAYER_VOLUME_NAME, VolumeControl.INT_VOLUME_MAX); 
			int soundId = 0;
			for (int i = 0; i < playersCount; i++) {
				if (i == 0) {
					// The first player is the main sound
					soundId = resources.getIdentifier(soundFiles.get(soundPos), "raw", context.getPackageName());
					// Store player's settings
					players.add(new SoundPlayerHolder(soundPos, soundId, defaultVolume, true));
				}
				else {
					// Additional players settings
					int ind = i-1;
					// Even slots hold the additional-file index and odd slots hold its default
					// volume. Pair ind sits at ind*2 and ind*2+1.
					int index = Integer.valueOf(sPairs[ind*2]);
					soundId = resources.getIdentifier(additionalSoundFiles.get(index), "raw", context.getPackageName());
					
					// If a volume for this specific player has been stored, get is as a default value for the player
					int defaultVolume2 = Integer.valueOf(sPairs[ind*2 + 1]);
					// A stored volume such as key "2_Vol_1" for group 2, player 1 overrides the
					// resource default. Play state defaults to off.
					int playerVolume = settings.getInt(soundPos+"_Vol_"+i, defaultVolume2); 
					boolean play = settings.getBoolean(soundPos+"_Ply_"+i, false);
					// Store player's settings
					players.add(new SoundPlayerHolder(index, soundId, playerVolume, play));
				}
			}
			return true;
		}
		return false;
	}
	
	public int getScaledPlayerVolume(int playerId) {
		if (players != null)
			if (playerId < players.size()) {
				// The main volume scales every additional player as a percentage. Example: main 50
				// and additional 80 give 0.5 * 80 = 40. Player 0 returns its raw volume.
				float base = (float) players.get(0).soundVol / 100;
				if (playerId == 0)
					return players.get(playerId).soundVol;
				else
					return (int) (base * players.get(playerId).soundVol);
			}
		return 0;
	}
	
	public void storeAdditionalPlayerVolume(int playerId) {
		SharedPreferences settings = context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Player 0 is excluded. apply() writes asynchronously, unlike the commit() in
		// storePlayersSettings.
		if (playerId > 0 && playerId < players.size()) {
			editor.putInt(players.get(0).soundPos + "_Vol_" + playerId, players.get(playerId).soundVol);
			editor.apply();
		}
	}

	/**
	 * Writes the same volume and play keys that loadPlayersSettings reads, but only for one
	 * additional player.
	 */
	public void storeAdditionalPlayerSettings(int playerId) {
		SharedPreferences settings = context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (playerId > 0 && playerId < players.size()) {
        	editor.putInt(players.get(0).soundPos+"_Vol_"+playerId, players.get(playerId).soundVol);
        	editor.putBoolean(players.get(0).soundPos+"_Ply_"+playerId, players.get(playerId).play);
			editor.apply();
        }
	}

}
