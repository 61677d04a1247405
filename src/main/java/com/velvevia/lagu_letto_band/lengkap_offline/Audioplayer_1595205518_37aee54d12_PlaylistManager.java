package com.velvevia.lagu_letto_band.lengkap_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist loading, expanding and
 * saving asynchronously through an Intent.
 */
public class Audioplayer_1595205518_37aee54d12_PlaylistManager extends IntentService 
{
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onDestroy() and broadcastError() on other threads read what the worker
	 * thread writes; setStatus() keeps it equal to the persisted status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander builder;	
	/**
	 * Static, so the current playlist outlives this service instance and is shared with the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	
	private static final String ACTION_PREFIX = 
		"com.example.lagu_letto_band.lengkap_offline.Audioplayer_1595205518_37aee54d12.PlaylistManager.";
	
	private static final String ACTION_LOAD 	= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND 	= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 	= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL 	= ACTION_PREFIX + "action.CANCEL";

	private static final String PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED 	= 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
						
	private static final String EXTRA_FILENAME = 
		"com.example.lagu_letto_band.lengkap_offline.PlaylistManager.extra.FILENAME";	
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.example.lagu_letto_band.lengkap_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = 
		"com.example.lagu_letto_band.lengkap_offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
		"com.example.lagu_letto_band.lengkap_offline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = 
		"com.example.lagu_letto_band.lengkap_offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		"com.example.lagu_letto_band.lengkap_offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.example.lagu_letto_band.lengkap_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.example.lagu_letto_band.lengkap_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.example.lagu_letto_band.lengkap_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The action prefix without its trailing dot, used as the SharedPreferences file name that
	 * readStatus() and persistStatus() both depend on.
	 */
	private final static String 		
		SHAREDPREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
		PREF_STATUS = "STATUS"; 

	
	public Audioplayer_1595205518_37aee54d12_PlaylistManager() {
		super("Audioplayer_1595205518_37aee54d12_PlaylistManager");
	}

	/**
	 * Creates an Intent that makes this service load the Playlist stored in the
	 * given file.
	 *
	 * @see IntentService
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595205518_37aee54d12_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Intent+Extras wrapping the Filename and MaxAgeMilliseconds of the Playlist to be loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: Load any Playlist (regardless of its age)
		return intent;
	}
	
	/**
	 * Loads a playlist through a PlaylistFile with the given filename.
	 * @return The loaded Playlist or null if no Playlist was able to be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before load(), so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);			
				// A cancelled load leaves the status at LOADING and returns null; an invalid
				// file gives ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isInvalid()) {
					// With a max age above 0, an age below 0 (created in the future) also counts
					// as stale. Example: max 86,400,000 and created 172,800,000 ms ago gives STALE
					// and a null result.
					long playlistAgeMillis = now - loader.timestamp;
					// Check the new Playlist's age if it needs to fulfill an age requirement.
					if (maxAgeMilliseconds > 0 && 
						(playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMilliseconds)) {						
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the new loaded Playlist to the AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}	
				} else if (loader.isInvalid()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}	
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Given the provided ContextWrapper, reads the PlaylistManager status from
	 * the persisted SharedPreferences.
	 * @see #persistStatus(String, PlaylistStatus) 
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returned when no status has been persisted yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		// Read Services' status persisted via Shared Preferences.
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf() throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
				);
			}
		}
		return status;
	}	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the specified Playlist to the given file through a PlaylistFile,
	 * which is kept in the loader field so that it can be cancelled.
	 * Broadcasts PLAYLIST_SAVED on success and ERROR otherwise.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Skips the error path below, which is only reached on rejected input or an
				// IOException.
				return;
	
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, /* playlistId */ null);
	}
	/**
	 * Updates both the field, which broadcasts and onDestroy() read, and the preferences, which
	 * the static is...() checks read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void persistStatus(String statusPrefKey, PlaylistStatus status) {
		// Persist this Class's status, such that other components can read it.
		SharedPreferences prefs =
			getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusPrefKey, status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so setStatus() must run before every broadcastError()
		// call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so callers need no reference to a running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel a running load, but let a running save finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
			}
		}

		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so an empty filename still moves LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
				// is absent. newLoadIntent() passes 0, which skips the age check.
				final long maxAgeMilliseconds = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, /* playlistId */ null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);			
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, /* playlistId */ null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// Send broadcast for the loaded Playlist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);							
						// Set this new Playlist to be current, now.
						currentPlaylist = playlist;	
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} 
				else {
					// Tell the receivers that the specified playlist file was not
					// loaded, for whatever reason.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries why nothing loaded, e.g. STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename = "";
				
				// Get the currently loaded, raw Playlist, which gets expanded with the
				// track data from the string array resources named by the 4 resource
				// ID extras.
				Playlist loadedPlaylist = getCurrentPlaylist();
				String currentPlaylistId = null; 
				if (loadedPlaylist != null) {
					currentPlaylistId = loadedPlaylist.playlistId;
					// A missing resource ID extra defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename is left for
					// savePlaylist() to reject.
					boolean saveAfterExpanding = ("".equals(filename)) ? false 
																	   : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(/* filename */ null, loadedPlaylist.playlistId);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Create a Builder for the expanded version of the current Playlist.
							// The Builder is kept in the instance field so that it can be
							// cancelled from onStartCommand() and onDestroy().
							Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(loadedPlaylist.playlistId, 
														  loadedPlaylist.title);
														  
							// Stored in the field so that onStartCommand() and onDestroy() can
							// cancel it.
							this.builder = builder;
														  
							if (builder != null) {		
								String[] filenames = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								builder.defaultAudioFile = loadedPlaylist.defaultAudioFile; 
								builder.artist = loadedPlaylist.artist;							
								builder.album = loadedPlaylist.album;	
								builder.artwork = loadedPlaylist.artwork;
								// Now build the expanded Playlist.
								playlist = builder.expand(filenames, titles, descriptions, trackTypes).build();				
							}
						} 
					}

					// Checked after build(), so a cancel that arrives during the build still ends
					// as CANCELLED_EXPANDING.
					if (this.builder != null && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(/* filename */ null, currentPlaylistId);
						return;
					}

					if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// Inform the AudioService about the expanded Playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Send broadcast for the expanded Playlist.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set this new Playlist to be current, now.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);			
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast and moves the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} 
					else {
						// Tell the receivers that the current Playlist was not expanded.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(/* filename */ null, currentPlaylistId);
					}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(/* filename */ null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand() runs on the main thread, while onHandleIntent() runs queued on the
		// worker thread. Handling cancel here lets it reach the running job instead of waiting
		// behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Volatile, so the worker thread sees the flag on its next check.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here, where onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
