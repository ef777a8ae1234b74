/*
 * Drives a volume overlay in a BaseActivity: one slider and mute toggle for the system music
 * stream, plus up to six player rows whose sliders and toggles edit the volume and play flag kept
 * in PlayersGroupSettings. controlSysVolume shows or hides the overlay and calls
 * setControlPlayerVolume to wire the player rows, while reinit and update refresh the rows from
 * the settings. Each interaction replaces the one pending HideVolumeControlAfterTime task held in
 * hideTask, so the box hides after a quiet period. Player 0 is muted by a volume of 0, and players
 * 1 to 5 are muted by their play flag.
 */
package com.mibera.whitenoise;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.Tracker;
import com.medio.myutilities.MyUtilities;

public class VolumeControl implements PlayerVolumeChangeListener {

	// Interface
	public static final int INT_VOLUME_MAX = 100;
	public static final int INT_VOLUME_MIN = 0;
	/**
	 * Delay handed to each scheduled hide task; hideVolumeControl passes 100 instead for a quick
	 * hide.
	 */
	public static final int VOLUME_CONTROL_VISIBILITY_TIME = 3500;

	// Settings
	public static final String BASE_PLAYER_VOLUME_NAME = "PlayerVolume";

	// Other
	public static final int UPDATE_ALL_VOLUMES = -1;
	public static final int INDEX_OF_PLAYER_ERROR = -1;

	// GUI
	Context context = null;
	Tracker tracker = null;
	BaseActivity activity = null;

	private HideVolumeControlAfterTime hideTask = null;
	AudioManager audioManager = null;
	private PlayersGroupSettings playersSettings;
	/**
	 * Last known "music stream is at zero" state, compared against the new state in the system
	 * slider listener to detect mute transitions.
	 */
	private boolean muted;

	private ImagesActivity imagesActivity = null;
	private PlayerVolumeChangeListener volumeChangeListener = null;

	private boolean showToastOnTop;

	/**
	 * The context must be a BaseActivity, since the cast below would otherwise throw; muted starts
	 * from the current stream volume.
	 */
	public VolumeControl(Context context, Tracker tracker, boolean showToastOnTop) {
		this.context = context;
		this.tracker = tracker;
		this.showToastOnTop = showToastOnTop;

		activity = (BaseActivity) context;
		audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);

		this.playersSettings = new PlayersGroupSettings(context);

		// Define whether system is muted
		this.muted = this.isSystemMuted();

	}

	// Volume change listener
	public void setOnPlayerVolumeChangeListener(PlayerVolumeChangeListener event) {
		volumeChangeListener = event;
	}

	@Override
	public void onPlayerVolumeChangeListener(int playerIndex) {

	}

	/**
	 * Forwards to the listener set through setOnPlayerVolumeChangeListener, or does nothing if
	 * none is set.
	 */
	private void notifyPlayerVolumeChanged(int playerIndex) {
		if (volumeChangeListener != null)
			volumeChangeListener.onPlayerVolumeChangeListener(playerIndex);
	}

	/**
	 * Clears the player set before loading the one for sndId, then refreshes all six rows so that
	 * slots past the new count are hidden.
	 */
	public void reinit(int sndId) {

		playersSettings.removeAllPlayers();
		playersSettings.loadPlayersSettings(sndId);

		update(UPDATE_ALL_VOLUMES);
	}

	public void setImagesActivity(ImagesActivity imagesActivity) {
		this.imagesActivity = imagesActivity;

	}

	/**
	 * With UPDATE_ALL_VOLUMES it walks the six row slots 0..5 and shows and refreshes those below
	 * the player count, while hiding the rest. For example, with 2 players, rows 0 and 1 become
	 * visible and rows 2 to 5 become GONE. A single index at or past the count changes nothing.
	 * Note that setProgress fires the seek listener wired by setControlPlayerVolume, so a refresh
	 * can also notify volume listeners.
	 */
	public void update(int index) {

		if (this.playersSettings != null) {
			if (index == UPDATE_ALL_VOLUMES) {
				// update all
				for (int i = 0; i <= 5; i++) {
					LinearLayout playerLayout = getPlayerLayout(i);

					if (playerLayout != null) {

						if (i < playersSettings.size()) {
							SeekBar volumeSeekBar = (SeekBar) playerLayout
									.findViewById(R.id.player_volume_control);
							ToggleButton muteButton = (ToggleButton) playerLayout
									.findViewById(R.id.player_volume_control_mute);
							// Show
							if (volumeSeekBar != null) {
								volumeSeekBar
										.setProgress(this.playersSettings.get(i).soundVol);

							}

							if (muteButton != null) {
								updateMuteButton(muteButton, i);
								// The background for extra players depends on the toggle's checked
								// state, so it is set only after updateMuteButton has synced that
								// state.
								if (i > 0)
									muteButton // Additional player (not #0)
											.setBackgroundResource(activity
													.getAdditionalPhotoIdForVolume(
															playersSettings.get(i).soundPos,
															muteButton.isChecked()));
							}
							playerLayout.setVisibility(View.VISIBLE);
						} else {
							// Hide
							playerLayout.setVisibility(View.GONE);
						}
					}
				}
			} else if (index < playersSettings.size()) {
				// update specific
				LinearLayout playerLayout = getPlayerLayout(index);
				if (playerLayout != null) {
					SeekBar volumeSeekBar = (SeekBar) playerLayout
							.findViewById(R.id.player_volume_control);
					ToggleButton muteButton = (ToggleButton) playerLayout
							.findViewById(R.id.player_volume_control_mute);
					// Show
					if (volumeSeekBar != null) {
						volumeSeekBar
								.setProgress(this.playersSettings.get(index).soundVol);

					}

					if (muteButton != null) {
						updateMuteButton(muteButton, index);
						if (index > 0)
							muteButton // Additional player
									.setBackgroundResource(activity
											.getAdditionalPhotoIdForVolume(
													playersSettings.get(index).soundPos,
													muteButton.isChecked()));
					}
					playerLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public int getPlayersCount() {
		int count = 0;
		if (this.playersSettings != null) {
			count = this.playersSettings.size();
		}
		return count;
	}

	/**
	 * Checked means muted: player 0 counts as muted when its volume is 0, and the other players
	 * count as muted when play is false. Indexes past the count leave the button untouched.
	 */
	private void updateMuteButton(ToggleButton muteButton, int playerIndex) {

		if (muteButton != null && playerIndex < this.playersSettings.size()) {
			if (playerIndex == 0) {
				// Player #0
				// ...state represented by volume value
				muteButton
						.setChecked((this.playersSettings.get(playerIndex).soundVol == 0));
			} else {
				// Player #1 to #5
				// ...state represented by separate attribute
				muteButton.setChecked(!this.playersSettings.get(playerIndex).play);
			}
		}
	}

	/**
	 * diff moves the music stream by that many steps, but only if the result stays within 0..max.
	 * It is not clamped, so with volume 14 of max 15 and diff +2 the volume stays 14.
	 * preventHideOnly false hides a visible box; otherwise the box is shown or kept shown and its
	 * hide is rescheduled. Any exception is reported to analytics instead of being thrown.
	 */
	public void controlSysVolume(int diff, boolean preventHideOnly) {

		try {
			final RelativeLayout volumeControlBox = (RelativeLayout) activity.findViewById(R.id.volume_control_box);

			final SeekBar sysVolumeSeekBar = (SeekBar) activity.findViewById(R.id.sys_volume_control);
			final ToggleButton muteButton = (ToggleButton) activity.findViewById(R.id.mute);
			final ToggleButton sysMuteButton = (ToggleButton) activity
					.findViewById(R.id.sys_volume_control_mute);

			// Without the overlay in the current layout there is nothing to wire, so the method
			// returns before touching the other views.
			if (volumeControlBox == null)
				return;

			// Player rows are rewired on every call, so their sliders reflect the current settings
			// each time the overlay is opened.
			this.setControlPlayerVolume();

			// Set interval & enable
			int streamMaxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// The stream's maximum is device dependent, so the slider range is taken from
			// AudioManager rather than INT_VOLUME_MAX.
			sysVolumeSeekBar.setMax(streamMaxVolume);
			sysVolumeSeekBar.setEnabled(true);

			int streamVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);

			// Change volume, if needed
			if (diff != 0
					&& (streamVolume + diff) >= 0
					&& (streamVolume + diff) <= streamMaxVolume) {
				streamVolume = streamVolume + diff;
				// Do update
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						streamVolume, 0);
			}
			sysVolumeSeekBar.setProgress(streamVolume);

			// Toggle buttons are WYSIWYG :) Click even if seekbar changes value
			sysMuteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Set to 0
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							0, 0);
					sysVolumeSeekBar.setProgress(0);
					// If the slider was not already at 0, setProgress(0) has just fired the seek
					// listener, which saw a zero stream while muted still held the old value and
					// so raised the mute notice. muted is set here afterwards.
					muted = true;
					// Change buttons
					if (muteButton != null) {
						muteButton.setChecked(muted);
					}
					sysMuteButton.setChecked(muted);

					// Schedule hide task
					scheduleHideVolumeControl(volumeControlBox);
				}

			});

			// Dismiss if currently shown, but don't update volume
			if (volumeControlBox.isShown() && !preventHideOnly) {
				if (!preventHideOnly) {
					// Cancel pending requests
					cancelHideVolumeControl();
					// Hide control
					volumeControlBox.setVisibility(View.GONE);
				}
			} else {

				// Show control
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Place on top (compatible with Lollipop)
					volumeControlBox.setZ(10.0f);
				}
				// Showing always schedules a hide, so the box closes by itself when left alone.
				volumeControlBox.setVisibility(View.VISIBLE);
				// Schedule hide
				scheduleHideVolumeControl(volumeControlBox);

				// Set up
				sysVolumeSeekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

							}

							// fromUser is ignored, so programmatic setProgress calls also write
							// the stream volume. Leaving zero gives the mute_off toast and a 100
							// ms pulse pattern with no repeat, and reaching zero gives mute_on and
							// a single 100 ms vibration.
							@Override
							public void onProgressChanged(SeekBar seekBar,
														  int progress, boolean fromUser) {
								audioManager.setStreamVolume(
										AudioManager.STREAM_MUSIC, progress, 0);

								// Track state, to detect changes
								boolean newVolIsZero = isSystemMuted();
								Vibrator v = (Vibrator) context
										.getSystemService(Context.VIBRATOR_SERVICE);

								if (muted && !newVolIsZero) {
									// ..if state has changed to NOT muted: show
									// off message
									if (showToastOnTop)
										activity.toastTop(
												R.string.mute_off,
												BaseActivity.TOAST_TYPE_INFO);
									else
										activity.toastBottom(
												R.string.mute_off,
												BaseActivity.TOAST_TYPE_INFO);

									v.vibrate(new long[]{0, 100, 200}, -1);
								}
								if (!muted && newVolIsZero) {
									// ..if state has changed to MUTED: show
									// notice
									if (showToastOnTop)
										activity.toastTop(
												R.string.mute_on,
												BaseActivity.TOAST_TYPE_INFO);
									else
										activity.toastBottom(
												R.string.mute_on,
												BaseActivity.TOAST_TYPE_INFO);

									v.vibrate(100);
								}
								// Store state
								muted = newVolIsZero;
								if (muteButton != null) {
									muteButton.setChecked(muted);
								}
								sysMuteButton.setChecked(muted);
								// Schedule hide
								scheduleHideVolumeControl(volumeControlBox);
							}
						});

				// Make sure control is redrawn properly
				volumeControlBox.invalidate();
			}

			// Resyncs muted and both toggles after either branch, which also catches volume
			// changes made outside the app.
			muted = isSystemMuted();
			// Change buttons
			if (muteButton != null) {
				muteButton.setChecked(muted);
			}
			sysMuteButton.setChecked(muted);

		} catch (Exception e) {
			MyUtilities
					.sendExceptionToAnalytics(context, tracker, e);
		}

	}

	/**
	 * Every player below the count gets its row shown, a 0..100 slider preset to its stored
	 * volume, and click and seek listeners that capture its index. Rows past the count are not
	 * hidden here, because update does that. Exceptions during wiring are reported to analytics,
	 * but the listeners run later, outside this try.
	 */
	public void setControlPlayerVolume() {

		try {
			if (this.playersSettings != null && this.playersSettings.size() > 0) {

				// To close dialog after 'long' period
				final RelativeLayout volumeControlBox = (RelativeLayout) activity.findViewById(R.id.volume_control_box);

				for (int playerIndex = 0; playerIndex < this.playersSettings.size(); playerIndex++) {

					LinearLayout playerLayout = getPlayerLayout(playerIndex);
					playerLayout.setVisibility(View.VISIBLE);

					final int i = playerIndex;

					// Create objects
					final SeekBar volumeSeekBar = (SeekBar) playerLayout.findViewById(R.id.player_volume_control);
					final ToggleButton muteButton = (ToggleButton) playerLayout.findViewById(R.id.player_volume_control_mute);

					// Set interval
					volumeSeekBar.setMax(INT_VOLUME_MAX);

					volumeSeekBar.setEnabled(true);
					volumeSeekBar.setProgress(this.playersSettings.get(i).soundVol);
					updateMuteButton(muteButton, i);

					// ToggleButtons are WYSIWYG :) Click even if seekbar
					// changes
					// value
					muteButton.setOnClickListener(new View.OnClickListener() {
						// For player 0, a click always drops the volume to 0; only the slider
						// raises it again. Any other player needs setImagesActivity to have been
						// called, because the click goes to imagesActivity.
						public void onClick(View v) {

							// A click flips the toggle by itself, so this first puts it back to
							// the state the settings imply.
							updateMuteButton(muteButton, i);

							if (i == 0) {
								// Player #0
								//
								// muteButton click
								// - set volume to 0
								setPlayerVolume(i, 0);
								// Refresh
								volumeSeekBar.setProgress(0);
								// Store zero value
								storeBasePlayerVolume(context,
										playersSettings.get(i).soundVol);
								// Notify listeners
								notifyPlayerVolumeChanged(i);
							} else {
								// Player #1 to #5
								//
								// muteButton click
								// - pause sound
								imagesActivity.changePlayerState(i);
								// Refresh
								update(i);
							}

							// Schedule hide task
							scheduleHideVolumeControl(volumeControlBox);
						}

					});

					// Set up
					volumeSeekBar
							.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

								// Volume is stored only when the drag ends, while
								// onProgressChanged updates memory on every step, so a drag causes
								// one write. Player 0's value is also saved as the base volume in
								// preferences.
								@Override
								public void onStopTrackingTouch(
										SeekBar seekBar) {
									// Read volume
									int progress = seekBar.getProgress();
									updateMuteButton(muteButton, i);

									if (playersSettings != null
											&& i < playersSettings.size()) {
										// If player is active
										playersSettings.get(i).soundVol = progress;
										// Store volume
										playersSettings
												.storeAdditionalPlayerVolume(i);
										// Notify listeners
										notifyPlayerVolumeChanged(i);
										if (i == 0) {
											// Save as basePlayerVolume
											storeBasePlayerVolume(
													context,
													playersSettings
															.get(0).soundVol);

										}
									}
								}

								@Override
								public void onStartTrackingTouch(
										SeekBar seekBar) {

								}

								// Updates the in-memory volume (clamped) on each step, including
								// programmatic changes, and restarts the hide countdown.
								@Override
								public void onProgressChanged(
										SeekBar seekBar, int progress,
										boolean fromUser) {

									updateMuteButton(muteButton, i);

									// Set
									setPlayerVolume(i, progress);
									// Notify listeners
									notifyPlayerVolumeChanged(i);

									// Schedule hide
									scheduleHideVolumeControl(volumeControlBox);
								}
							});
				}
			}

		} catch (Exception e) {
			MyUtilities
					.sendExceptionToAnalytics(context, tracker, e);
		}
	}

	/**
	 * Drops any pending hide and starts a new task with a short delay, so the box closes soon
	 * rather than after VOLUME_CONTROL_VISIBILITY_TIME.
	 */
	public void hideVolumeControl() {
		// Cancel pending requests
		cancelHideVolumeControl();
		if (activity != null) {
			// Get control
			RelativeLayout volumeControlBox = (RelativeLayout) activity
					.findViewById(R.id.volume_control_box);
			// Do hide
			if (volumeControlBox != null) {
				hideTask = new HideVolumeControlAfterTime();
				hideTask.execute(volumeControlBox, 100);
			}
		}
	}

	/**
	 * Only the newest task is kept in hideTask, so each interaction restarts the countdown instead
	 * of stacking several hides.
	 */
	private void scheduleHideVolumeControl(RelativeLayout volumeControlBox) {
		// Cancel pending requests
		if (hideTask != null)
			hideTask.cancel(false);

		// Schedule hide
		hideTask = new HideVolumeControlAfterTime();
		hideTask.execute(volumeControlBox, VOLUME_CONTROL_VISIBILITY_TIME);
	}

	/**
	 * Clearing the reference means a later cancel or schedule does not act on a finished task.
	 */
	private void cancelHideVolumeControl() {
		if (hideTask != null)
			hideTask.cancel(false);
		hideTask = null;
	}

	/**
	 * Mute is derived from the stream volume and not from a separate system flag, so a zero volume
	 * counts as muted.
	 */
	private boolean isSystemMuted() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
	}

	/**
	 * Lets callers resync muted after the volume changed elsewhere, and returns the new state.
	 */
	public boolean refreshMute() {
		muted = isSystemMuted();
		return muted;
	}


	/**
	 * Returns 0 for an index past the player count.
	 */
	public int getPlayerVolume(int playerIndex) {
		// Return volume for player specified
		if (this.playersSettings != null
				&& playerIndex < this.playersSettings.size()) {
			// If player is active
			return this.playersSettings.get(playerIndex).soundVol;
		} else
			return 0;
	}

	/**
	 * No count check happens here; range handling is left to PlayersGroupSettings.
	 */
	public int getScaledPlayerVolume(int playerIndex) {
		// Return scaled volume for player specified
		if (this.playersSettings != null) {
			return this.playersSettings.getScaledPlayerVolume(playerIndex);
		} else
			return 0;
	}

	/**
	 * Returns -1 when the index is past the player count.
	 */
	public int getPlayerSndPos(int playerIndex) {
		// Return sonPos for player specified
		if (this.playersSettings != null
				&& playerIndex < this.playersSettings.size()) {
			// If player is active
			return this.playersSettings.get(playerIndex).soundPos;
		} else
			return -1;
	}

	public boolean isPlayerPlaying(int playerIndex) {
		// Return play mode for player specified
		if (this.playersSettings != null
				&& playerIndex < this.playersSettings.size()) {
			// If player is active
			return this.playersSettings.get(playerIndex).play;
		} else
			return false;
	}

	/**
	 * Flips the play flag in memory and persists it; an index past the count is ignored.
	 */
	public void changePlayerState(int playerIndex) {
		if (this.playersSettings != null
				&& playerIndex < this.playersSettings.size()) {
			// If player is active
			this.playersSettings.get(playerIndex).play = !this.playersSettings
					.get(playerIndex).play;
			// Store settings
			playersSettings.storeAdditionalPlayerSettings(playerIndex);
		}
	}

	/**
	 * Clamps first: 130 becomes 100 and -5 becomes 0. Only the in-memory value changes; callers
	 * persist it separately.
	 */
	public void setPlayerVolume(int playerIndex, int volume) {

		// Set volume
		if (volume < INT_VOLUME_MIN) {
			volume = INT_VOLUME_MIN;
		} else if (volume > INT_VOLUME_MAX) {
			volume = INT_VOLUME_MAX;
		}
		// Set volume if player is active
		if (this.playersSettings != null
				&& playerIndex < this.playersSettings.size()) {
			this.playersSettings.get(playerIndex).soundVol = volume;
		}
	}

	/**
	 * Indexes 1 to 5 map to their own rows; any other value, including 0, negatives and values
	 * above 5, falls through to row 0. The result is null if the layout lacks the row.
	 */
	private LinearLayout getPlayerLayout(int playerIndex) {
		LinearLayout result;
		switch (playerIndex) {
			case 1:
				result = (LinearLayout) activity
						.findViewById(R.id.player_volume_box1);
				break;
			case 2:
				result = (LinearLayout) activity
						.findViewById(R.id.player_volume_box2);
				break;
			case 3:
				result = (LinearLayout) activity
						.findViewById(R.id.player_volume_box3);
				break;
			case 4:
				result = (LinearLayout) activity
						.findViewById(R.id.player_volume_box4);
				break;
			case 5:
				result = (LinearLayout) activity
						.findViewById(R.id.player_volume_box5);
				break;

			default:
				// 0
				result = (LinearLayout) activity
						.findViewById(R.id.player_volume_box0);
				break;

		}

		return result;
	}

	// Store volume for #0 player
	public static void storeBasePlayerVolume(Context myContext, int volume) {

		// Written under BASE_PLAYER_VOLUME_NAME in the app's private preferences file, where
		// restoreBasePlayerVolume reads it back.
		SharedPreferences nsPrefs = myContext.getSharedPreferences(
				MainActivity.PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		// Save
		SharedPreferences.Editor ed = nsPrefs.edit();

		ed.putInt(BASE_PLAYER_VOLUME_NAME, volume);

		ed.apply(); // Commit asynchronously
	}

	/**
	 * Persists one player's current in-memory volume if settings exist.
	 */
	public void storeAdditionalPlayerVolume(int playerIndex) {

		if (this.playersSettings != null) {
			// Store only if settings exist
			this.playersSettings.storeAdditionalPlayerVolume(playerIndex);
		}
	}

	// Load volume for #0 player
	public static int restoreBasePlayerVolume(Context myContext) {

		SharedPreferences nsPrefs = myContext.getSharedPreferences(
				MainActivity.PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		// Falls back to INT_VOLUME_MAX (100) when no base volume has been stored yet.
		return nsPrefs
				.getInt(BASE_PLAYER_VOLUME_NAME, INT_VOLUME_MAX);

	}


}
