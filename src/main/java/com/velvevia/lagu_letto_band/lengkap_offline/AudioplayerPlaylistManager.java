/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread,
 * and reports each outcome as a local broadcast. A caller sends an action intent, and
 * onHandleIntent dispatches it to loadPlaylist, expandPlaylist or savePlaylist. Each of these
 * records its progress through setStatus in shared preferences, so other components can poll it
 * with getStatus and the is... helpers. The static currentPlaylist is replaced by a successful
 * load or expand, and save and expand read from it. A cancel intent is handled on the main thread
 * in onStartCommand, which flags the live loader and expander so that work already running can
 * stop.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import static com.velvevia.lagu_letto_band.lengkap_offline.PlaylistStatus.*;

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

public class AudioplayerPlaylistManager extends IntentService
{
	/**
	 * Key under which setStatus stores the status name in the preferences file named by getPrefix.
	 */
	public static final String STATUS = "STATUS";
	/**
	 * Receiving intent actions.
	 */
	public static final String ACTION_LOAD = "com.velvevia.lagu_letto_band.lengkap_offline.Audioplayer_1595205517_86ef713fc8.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.velvevia.lagu_letto_band.lengkap_offline.Audioplayer_1595205517_86ef713fc8.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.velvevia.lagu_letto_band.lengkap_offline.Audioplayer_1595205517_86ef713fc8.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.velvevia.lagu_letto_band.lengkap_offline.Audioplayer_1595205517_86ef713fc8.PlaylistManager.action.CANCEL";
	/**
	 * Receiving intent extras.
	 */
	public static final String EXTRA_FILENAME = "com.velvevia.lagu_letto_band.lengkap_offline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.velvevia.lagu_letto_band.lengkap_offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.velvevia.lagu_letto_band.lengkap_offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvevia.lagu_letto_band.lengkap_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvevia.lagu_letto_band.lengkap_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvevia.lagu_letto_band.lengkap_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * loadPlaylist checks the age only when this value is positive; onHandleIntent uses one day
	 * when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvevia.lagu_letto_band.lengkap_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Sending broadcast actions.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.velvevia.lagu_letto_band.lengkap_offline.Audioplayer_1595205517_86ef713fc8.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvevia.lagu_letto_band.lengkap_offline.Audioplayer_1595205517_86ef713fc8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvevia.lagu_letto_band.lengkap_offline.Audioplayer_1595205517_86ef713fc8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.velvevia.lagu_letto_band.lengkap_offline.Audioplayer_1595205517_86ef713fc8.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.velvevia.lagu_letto_band.lengkap_offline.Audioplayer_1595205517_86ef713fc8.PlaylistManager.broadcast.ERROR";
	/**
	 * Sending broadcast extras.
	 */
	public static final String EXTRA_STATUS = "com.velvevia.lagu_letto_band.lengkap_offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.velvevia.lagu_letto_band.lengkap_offline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; holds the PlaylistFile of the latest load or save.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent, and then checked by later load and expand requests handled by
	 * this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read its name.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public AudioplayerPlaylistManager()
	{
		// IntentService uses this string to name its worker thread.
		super("Audioplayer_1595205517_86ef713fc8_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file without an age limit.
	 */
	static Intent loadIntent(Context context, String filename)
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, AudioplayerPlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A zero age makes loadPlaylist skip the staleness check, because it tests maxAgeMillis >
		// 0.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// The clock is read before load, so the age is measured from the start of loading.
				final long millisNow = System.currentTimeMillis();
				loader.load( this, filename );
				if (!loader.isCancelled() && !loader.isInvalid() )
				{
					final long millisAge = millisNow - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 100000 ms old, millisAge
					// is 100000 and the playlist is read as FRESH; a timestamp in the future gives
					// a negative age and STALE.
					if ( maxAgeMillis > 0 && (millisAge < 0 || millisAge > maxAgeMillis) )
					{
						setStatus( STALE );
					}
					else
					{
						playlist = loader.read( this );
						setStatus( FRESH );
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if ( loader.isInvalid() )
				{
					// Reached only for an invalid file; a cancelled valid load sets no status here
					// and returns null, and onHandleIntent then reports CANCELLED_LOADING.
					setStatus( ERROR_LOADING );
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus( NOT_FOUND );
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus( ERROR_LOADING );
			}
		}
		return playlist;
	}

	public static String getPrefix()
	{
		// Also used as the shared preferences file name, so getStatus and putStatus use the same
		// store.
		return "com.velvevia.lagu_letto_band.lengkap_offline.Audioplayer_1595205517_86ef713fc8.PlaylistManager.";
	}

	private void putStatus( String tag, PlaylistStatus status )
	{
		SharedPreferences prefs = getSharedPreferences( getPrefix(), Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null )
			{
				edit.putString( tag, status.name() );
				// commit writes synchronously, so a getStatus call in another component sees the
				// new value once setStatus returns.
				edit.commit();
			}
		}
	}

	// called from service
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError copies status.name() into its intent.
		this.status = status;
		putStatus(STATUS, status);
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( getPrefix(), Context.MODE_PRIVATE );
		// If the key is absent, the result stays UNKNOWN.
		if ( prefs != null && prefs.contains( STATUS ) )
		{
			final String s = prefs.getString( STATUS, UNKNOWN.name() );
			status = PlaylistStatus.valueOf( s );
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus( context ) == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus( context );
		return status == SAVING || status == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus( context );
		return status == LOADING || status == EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename, or no playlist to save, fails at once with an error broadcast
		// that carries the filename if there is one.
		if (playlist == null || filename == null || "".equals(filename) )
		{
			setStatus( ERROR_SAVING );
			broadcastError( filename, null );
		}
		else
		{
			setStatus( SAVING );
			// Wraps the playlist in a new PlaylistFile and keeps it in loader, so a cancel intent
			// can reach the running save.
			loader = new Playlist.PlaylistFile( playlist );
			if (loader != null)
			{
				try
				{
					loader.save( this, filename );
					setStatus(SAVED);
					broadcastPlaylistSaved( filename );
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus( ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
	}

	private void expandPlaylist( String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding )
	{
		setStatus( EXPANDING );
		// A local snapshot, so a concurrent setCurrentPlaylist cannot change the source midway
		// through the expansion.
		final Playlist src = currentPlaylist;
		if (src == null)
		{
			setStatus( ERROR_EXPANDING );
			broadcastError( null, null );
			return;
		}
		String playlistId = src.playlistId;
		Playlist expanded = null;
		// A cancel received before this point stops the expansion before any resources are read.
		if ( cancelled )
		{
			setStatus( CANCELLED_EXPANDING );
			broadcastError( null, src.playlistId );
			return;
		}
		else if (src != null)
		{
			Resources res = getResources();
			if (res != null)
			{
				expander = new Playlist.PlaylistExpander( src.playlistId, src.title );
				if (expander != null)
				{
					// Each resource id names a string array that is passed to the expander with
					// the other three.
					final String[] files = res.getStringArray( filesResId );
					final String[] titles = res.getStringArray( titlesResId ),
							descriptions = res.getStringArray( descriptionsResId );
					final String[] trackTypes = res.getStringArray( trackTypesResId );
					// copy other playlist info
					expander.baseId = src.baseId;
					expander.baseDir = src.baseDir;
					expander.baseName = src.baseName;
					expander.version = src.version;
					expanded = expander.expand( files, titles, descriptions, trackTypes ).build();
				}
			}
		}
		// A cancel that arrives during expand still discards the result and reports
		// CANCELLED_EXPANDING with the original playlist id.
		if (expander != null && expander.isCancelled() )
		{
			setStatus( CANCELLED_EXPANDING );
			broadcastError( null, playlistId );
		}
		else
		{
			if (expanded != null)
			{
				setStatus( EXPANDED );
				// AudioService gets the expanded playlist, before the current playlist is replaced.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null)
				{
					Intent bi = new Intent();
					bi.setAction( BROADCAST_PLAYLIST_EXPANDED );
					bi.addCategory( Intent.CATEGORY_DEFAULT );
					// The current playlist is replaced only after AudioService has been given the
					// expanded one.
					setCurrentPlaylist( expanded );
					bi.putExtra( EXTRA_PLAYLIST_ID, expanded.playlistId );
					broadcastManager.sendBroadcast(bi);
				}
				if (saveAfterExpanding)
				{
					// Runs on the same worker thread, so its SAVED or ERROR_SAVING status follows
					// EXPANDED.
					savePlaylist( expanded, filename );
				}
			}
			else
			{
				setStatus( ERROR_EXPANDING );
				broadcastError( null, playlistId );
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent bi = new Intent();
		bi.setAction( BROADCAST_PLAYLIST_SAVED );
		bi.addCategory( Intent.CATEGORY_DEFAULT );
		bi.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast(bi);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent bi = new Intent();
		bi.setAction( BROADCAST_ERROR );
		bi.addCategory( Intent.CATEGORY_DEFAULT );
		// The extras carry whichever status the caller set just before calling this method.
		bi.putExtra( EXTRA_STATUS, status.name() );
		if (filename != null)
		{
			bi.putExtra( EXTRA_FILENAME, filename );
		}
		if (playlistId != null)
		{
			bi.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast(bi);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast helper can rely on this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a load or save that is still marked running
		// is flagged cancelled when the status is not SAVING.
		if (status != SAVING)
		{
			if (loader != null)
			{
				if ( loader.isLoading() || loader.isSaving() )
				{
					loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				}
			}
		}
		// Cancelling a running or finished expander lets expandPlaylist report CANCELLED_EXPANDING
		// if it checks afterwards.
		if ( expander != null && (expander.isRunning() || expander.isDone() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions in the service.
	 * Looks for extras like {@link #EXTRA_FILENAME}.
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_FILES_RES_ID
	 * @see #EXTRA_TITLES_RES_ID
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 * @see #EXTRA_MAX_AGE_MILLISECS
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if ( ACTION_LOAD.equals(action) )
		{
			setStatus( LOADING );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// Intents built without this extra get a one-day limit; loadIntent passes 0 to turn
			// the limit off.
			final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
			if ( filename == null || "".equals( filename ) )
			{
				setStatus(ERROR_LOADING);
				broadcastError( filename, null );
			}
			else
			{
				Playlist loaded = loadPlaylist( filename, maxAge );
				// Any cancel source, whether the service flag, the loader or the expander, turns
				// the result into CANCELLED_LOADING, even if a playlist was read.
				if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
				{
					setStatus( CANCELLED_LOADING );
					broadcastError( filename, null );
				}
				else if (loaded != null)
				{
					Intent bi = new Intent();
					bi.setAction( BROADCAST_PLAYLIST_LOADED );
					bi.addCategory( Intent.CATEGORY_DEFAULT );
					// The loaded playlist becomes current before the broadcast, so receivers that
					// call getCurrentPlaylist see it.
					setCurrentPlaylist( loaded );
					bi.putExtra( EXTRA_FILENAME, filename );
					bi.putExtra( EXTRA_PLAYLIST_ID, loaded.playlistId );
					broadcastManager.sendBroadcast(bi);
				}
				else
				{
					Intent bi = new Intent();
					bi.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					bi.addCategory( Intent.CATEGORY_DEFAULT );
					// The status here is NOT_FOUND, STALE or ERROR_LOADING; an invalid file gives
					// ERROR_LOADING.
					bi.putExtra( EXTRA_STATUS, status.name() );
					bi.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast(bi);
				}
			}
		}
		else if ( ACTION_EXPAND.equals(action) )
		{
			final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// Example: an empty filename disables saving; a null filename with the flag set still
			// passes, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = ( !"".equals(filename) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );
			expandPlaylist( filename, filesResId, titlesResId, descriptionsResId, trackTypesResId, saveAfterExpanding );
		}
		else if ( ACTION_SAVE.equals(action) )
		{
			// Set before savePlaylist, so pollers see SAVING even when the arguments are invalid
			// and the status becomes ERROR_SAVING straight away.
			setStatus( SAVING );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			savePlaylist( currentPlaylist, filename );
		}
	}

	/**
	 * Handles the cancel action as soon as it arrives, before queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) )
			{
				// This runs on the main thread before the intent is queued, so work already
				// running on the worker thread can see the flag.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which flags the loader and the expander again.
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent matches no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
