/*
 * Shows one album as a header filled from a Playlist and a list of its tracks with their download
 * state, driven by local broadcasts from a playlist manager service and an audio cache service.
 * onCreate registers the receiver, starts and binds the cache service, and asks the manager to
 * load the saved playlist unless it is already busy. A PLAYLIST_NOT_LOADED answer makes
 * expandAlbum build the playlist from resources, and a LOADED or EXPANDED answer fills the list.
 * Cache broadcasts and the bound cache feed updateTrackViews, which sets each item's path.
 * Download listeners are kept per file key, and the track info dialog reads package-private fields
 * that subclass callbacks fill.
 */
package com.draderen.luisfonsiofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * An album screen: a header with the album's cover, name, author, genre and description, and its
 * tracks with their download state. Its PlaylistManager loads the album's saved playlist, or
 * expands it from the album's resources and saves it. Tapping a track plays it, or downloads it
 * and then plays it; a long press offers the track's download jobs and its info. Each album's
 * subclass names its PlaylistManager and its resources.
 */
public abstract class AlbumActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ServiceConnection
{
	/**
	 * Prefix of the cache service's action and broadcast names; onCreate appends "action.START"
	 * and "broadcast.*" to it.
	 */
	private static final String AUDIO_CACHE = "com.sampledev.luisfonsiofflinealbums.AudioCache.";
	/**
	 * Key under which onSaveInstanceState stores trackInfoState and onCreate reads it back.
	 */
	private static final String STATE_TRACK_INFO = "trackInfo";

	/** The message of the last failed download, shown when its result comes. */
	String downloadErrorMessage;

	/**
	 * Text of dialog 2. Subclass callbacks fill these fields, resetTrackFields sets them back to
	 * empty strings, and onCreate restores them from saved state.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoGenre = "";
	String trackInfoComment = "";
	String trackInfoPath = "";
	/** Dialog 2 shows the track info fields only once they are filled. */
	boolean trackInfoReady;

	/**
	 * Names the saved playlist file "playlist_<id>" and the cache file "cache_<id>".
	 */
	private final String albumId;
	private final Class<?> managerClass;
	/**
	 * Actions and extra keys are built by concatenating these prefixes, so they must match what
	 * the subclass's manager sends and reads.
	 */
	private final String actionPrefix;
	private final String extraPrefix;
	/**
	 * Resource ids that expandAlbum reads to build the starting Playlist header.
	 */
	private final int nameId;
	private final int descriptionId;
	private final int genreId;
	private final int authorId;
	private final int coverId;
	/**
	 * Array resource ids passed in the EXPAND intent for the manager to build the tracks from.
	 */
	private final int filesId;
	private final int titlesId;
	private final int descriptionsId;
	private final int trackTypesId;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every use below checks
	 * for null first.
	 */
	private AudioCache cache;
	/**
	 * Holds the shown playlist's own AudioItem objects; updateTrackViews redraws its rows through
	 * notifyDataSetChanged.
	 */
	private ArrayAdapter<AudioItem> tracks;
	/**
	 * At most one listener per track file key. A new download of the same file ends the previous
	 * listener, and a result or onDestroy ends it too.
	 */
	private final Map<String, DownloadListener> downloadListeners = new HashMap<>();
	/** The filled track info fields, kept for onSaveInstanceState. */
	private Bundle trackInfoState;

	/**
	 * The playlist broadcasts are matched by action; any other action in the filter is one of the
	 * cache broadcasts and only refreshes the rows.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if((actionPrefix + "broadcast.PLAYLIST_LOADED").equals(action) || (actionPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				// A load and an expansion both leave the playlist with the manager, so either one
				// redraws from getManagerPlaylist; showPlaylist ignores a null.
				showPlaylist(getManagerPlaylist());
			}
			else if((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				// Nothing is saved under playlistFileName yet, so the album is built from
				// resources instead.
				expandAlbum();
			}
			else if((actionPrefix + "broadcast.ERROR").equals(action))
			{
				// The manager's STATUS extra is formatted into the toast text.
				Toast.makeText(AlbumActivity.this, getString(R.string.playlist_error, intent.getStringExtra(extraPrefix + "STATUS")), Toast.LENGTH_LONG).show();
			}
			else
			{
				updateTrackViews();
			}
		}
	};

	protected AlbumActivity(String albumId, Class<?> managerClass, String actionPrefix, String extraPrefix,
			int nameId, int descriptionId, int genreId, int authorId, int coverId,
			int filesId, int titlesId, int descriptionsId, int trackTypesId)
	{
		this.albumId = albumId;
		this.managerClass = managerClass;
		this.actionPrefix = actionPrefix;
		this.extraPrefix = extraPrefix;
		this.nameId = nameId;
		this.descriptionId = descriptionId;
		this.genreId = genreId;
		this.authorId = authorId;
		this.coverId = coverId;
		this.filesId = filesId;
		this.titlesId = titlesId;
		this.descriptionsId = descriptionsId;
		this.trackTypesId = trackTypesId;
	}

	/**
	 * Each subclass binds these to its own manager class: the load intent for a file name, whether
	 * a load or expansion is running, and the manager's playlist getter and setter.
	 */
	abstract Intent newLoadIntent(String fileName);

	abstract boolean isManagerLoading();

	abstract Playlist getManagerPlaylist();

	abstract void setManagerPlaylist(Playlist playlist);

	/**
	 * Factories for per-item objects that carry download results and track info back into
	 * handleDownloadResult and the trackInfo fields.
	 */
	abstract DownloadListener.DownloadCallback newDownloadCallback(AudioItem item);

	abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

	abstract Runnable newTrackInfoRunnable(AudioItem item);

	abstract Runnable newTrackInfoFailure();

	private String playlistFileName()
	{
		// For album "471013" this gives "playlist_471013"; onCreate loads that file and
		// expandAlbum asks for the result to be saved under it.
		return "playlist_" + albumId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		ConnectivityChecker.setContext(this);

		// After a recreate, the fields of dialog 2 come back and are marked ready, so
		// onCreateDialog can build that dialog again from them.
		trackInfoState = savedInstanceState != null ? savedInstanceState.getBundle(STATE_TRACK_INFO) : null;
		if(trackInfoState != null)
		{
			trackInfoTitle = trackInfoState.getString("title");
			trackInfoArtist = trackInfoState.getString("artist");
			trackInfoAlbum = trackInfoState.getString("album");
			trackInfoYear = trackInfoState.getString("year");
			trackInfoGenre = trackInfoState.getString("genre");
			trackInfoComment = trackInfoState.getString("comment");
			trackInfoPath = trackInfoState.getString("path");
			trackInfoReady = true;
		}

		// A recycled convertView is reused; otherwise a track_row is inflated. Each row shows the
		// title and downloadState.
		tracks = new ArrayAdapter<AudioItem>(this, R.layout.track_row)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.track_row, parent, false);
				AudioItem item = getItem(position);
				((TextView)row.findViewById(R.id.track_title)).setText(item.title);
				((TextView)row.findViewById(R.id.track_status)).setText(downloadState(item));
				return row;
			}
		};
		ListView trackList = findViewById(R.id.tracks);
		trackList.setAdapter(tracks);
		trackList.setOnItemClickListener(this);
		trackList.setOnItemLongClickListener(this);

		// Takes the manager's four playlist broadcasts and the cache's five broadcasts, with the
		// default category added to the filter.
		IntentFilter filter = new IntentFilter();
		for(String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" })
		{
			filter.addAction(actionPrefix + "broadcast." + broadcast);
		}
		for(String broadcast : new String[] { "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED" })
		{
			filter.addAction(AUDIO_CACHE + "broadcast." + broadcast);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request below, so a broadcast sent when the load ends has a
		// receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// Started as well as bound, so the cache service keeps running apart from this binding;
		// the binding hands over the cache in onServiceConnected.
		startService(new Intent(AUDIO_CACHE + "action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);

		// While the manager is already loading or expanding, no second load is sent, and the
		// receiver waits for the running job's broadcast.
		if(!isManagerLoading())
		{
			startService(newLoadIntent(playlistFileName()));
		}
	}

	/** No playlist was saved yet: the album's resources make the starting one, which is expanded and saved. */
	private void expandAlbum()
	{
		Playlist playlist = new Playlist(albumId, getString(nameId));
		playlist.description = getString(descriptionId);
		playlist.genre = getString(genreId);
		playlist.author = getString(authorId);
		// The cover is kept by its entry name, and showPlaylist turns that back into a drawable id
		// with getIdentifier.
		playlist.coverImage = getResources().getResourceEntryName(coverId);
		// The manager holds the header before the EXPAND request, which carries the four track
		// array ids, the file name and a save flag.
		setManagerPlaylist(playlist);

		startService(new Intent(actionPrefix + "action.EXPAND", null, this, managerClass)
				.putExtra(extraPrefix + "FILES_RES_ID", filesId)
				.putExtra(extraPrefix + "TITLES_RES_ID", titlesId)
				.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", descriptionsId)
				.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackTypesId)
				.putExtra(extraPrefix + "FILENAME", playlistFileName())
				.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
	}

	private void showPlaylist(Playlist playlist)
	{
		// Called with whatever the manager holds, which can be null.
		if(playlist == null)
		{
			return;
		}
		((ImageView)findViewById(R.id.cover)).setImageResource(getResources().getIdentifier(playlist.coverImage, "drawable", getPackageName()));
		((TextView)findViewById(R.id.album_name)).setText(playlist.name);
		((TextView)findViewById(R.id.album_author)).setText(playlist.author);
		((TextView)findViewById(R.id.album_genre)).setText(playlist.genre);
		((TextView)findViewById(R.id.album_description)).setText(playlist.description);
		// The adapter gets the playlist's own items, not copies, so the paths that
		// updateTrackViews sets change the playlist's items too.
		tracks.clear();
		tracks.addAll(playlist.items);
		updateTrackViews();
	}

	private String downloadState(AudioItem item)
	{
		// A non-empty path counts as downloaded whatever the cache says. Otherwise QUEUED or
		// DOWNLOADING shows as downloading, and any other status, or no bound cache (taken as
		// READY), shows as not downloaded.
		if(item.path.length() > 0)
		{
			return getString(R.string.status_downloaded);
		}
		CacheItem.Status status = cache != null ? cache.getCacheItem(item.file).status : CacheItem.Status.READY;
		if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
		{
			return getString(R.string.status_downloading);
		}
		return getString(R.string.status_not_downloaded);
	}

	/** Takes each track's local path from the cache and redraws the rows. */
	void updateTrackViews()
	{
		// While the cache is unbound no path is changed, but the rows are still redrawn. A file
		// not in the cache gets an empty path, which downloadState and onItemClick read as not
		// downloaded.
		for(int i = 0; cache != null && i < tracks.getCount(); i++)
		{
			AudioItem item = tracks.getItem(i);
			item.path = cache.isInCache(item.file) ? cache.getCachePath(item.file) : "";
		}
		tracks.notifyDataSetChanged();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCache> serviceBinder = (ServiceBinder<AudioCache>)binder;
		// The binder is cast to ServiceBinder; the cache switches to this album's file
		// "cache_<albumId>" before any path is read from it.
		cache = serviceBinder.getService();
		cache.switchFile("cache_" + albumId);
		updateTrackViews();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Later calls see null and skip cache work until the service binds again.
		cache = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		AudioItem item = tracks.getItem(position);
		// A track with a path plays from it; otherwise it is downloaded with autoplay.
		if(item.path.length() > 0)
		{
			startService(AudioService.newPlayIntent(this, item, item.path));
		}
		else
		{
			download(item, true);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Menu index 0 downloads without autoplay, 1 cancels and 2 deletes when the cache is
		// bound, and 3 shows track info; this order must match the track_actions array.
		final AudioItem item = tracks.getItem(position);
		new AlertDialog.Builder(this)
				.setTitle(item.title)
				.setItems(R.array.track_actions, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(which == 0)
						{
							download(item, false);
						}
						else if(which == 1 && cache != null)
						{
							cache.cancelDownload(item.file);
						}
						else if(which == 2 && cache != null)
						{
							cache.deleteCached(item.file);
						}
						else if(which == 3)
						{
							showTrackInfo(item);
						}
					}
				})
				.show();
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	/** Downloads the track with a listener for its result; with autoplay, it plays once downloaded. */
	private void download(AudioItem item, boolean autoplay)
	{
		if(cache == null)
		{
			return;
		}
		// put returns the listener already kept for this file, which is then ended, leaving one
		// active listener per file.
		DownloadListener listener = downloadListeners.put(item.file, new DownloadListener(this, item.file, newDownloadCallback(item)));
		if(listener != null)
		{
			listener.end();
		}
		// The file's hash code is the request code, which keeps the PendingIntents of different
		// files apart unless their hashes collide; FLAG_UPDATE_CURRENT refreshes the extras of one
		// already made. The play intent points at the path AudioCacheMap.createPath gives for the
		// file.
		PendingIntent autoplayIntent = autoplay ? PendingIntent.getService(this, item.file.hashCode(),
				AudioService.newPlayIntent(this, item, AudioCacheMap.createPath(item.file)),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : null;
		// A false return means no download started: the listener stored just above is removed and
		// ended, and a no-connection toast is shown.
		if(!cache.download(item.file, false, autoplay, autoplayIntent))
		{
			downloadListeners.remove(item.file).end();
			Toast.makeText(this, R.string.no_connection, Toast.LENGTH_LONG).show();
		}
		// The rows are redrawn either way, so a queued track shows as downloading.
		updateTrackViews();
	}

	void handleDownloadResult(AudioItem item, DownloadResult result)
	{
		// The listener is found by result.key, not by the item, and ended once a result arrives.
		DownloadListener listener = downloadListeners.remove(result.key);
		if(listener != null)
		{
			listener.end();
		}
		// On DOWNLOADED the item takes the result's path. On any other status, a message kept by
		// the download callback is shown once and then cleared.
		if(result.status == CacheItem.Status.DOWNLOADED)
		{
			item.path = result.path;
			updateTrackViews();
		}
		else if(downloadErrorMessage != null)
		{
			Toast.makeText(this, downloadErrorMessage, Toast.LENGTH_LONG).show();
			downloadErrorMessage = null;
		}
	}

	/** Shows dialog 3 while the track info is read, then dialog 2 with it. */
	private void showTrackInfo(AudioItem item)
	{
		// Dialog 3 is the progress dialog, and the subclass runnable or callback removes it. A
		// downloaded track's tags are read by TrackInfoTask from its path; a track that is not
		// downloaded goes straight to a runnable on the UI thread.
		showDialog(3);
		if(item.path.length() > 0)
		{
			new TrackInfoTask(newTrackInfoCallback(item), newTrackInfoFailure()).execute(item.path);
		}
		else
		{
			runOnUiThread(newTrackInfoRunnable(item));
		}
	}

	/**
	 * Dialog 2 is removed as well, because showDialog reuses a managed dialog once built; the next
	 * showDialog(2) then builds it from the new fields.
	 */
	void resetTrackFields()
	{
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoGenre = "";
		trackInfoComment = "";
		trackInfoPath = "";
		trackInfoReady = false;
		trackInfoState = null;
		removeDialog(2);
	}

	/**
	 * Copies the fields under the keys onCreate reads back. The ready flag is not stored; onCreate
	 * sets it whenever the bundle exists.
	 */
	void saveTrackFields()
	{
		trackInfoState = new Bundle();
		trackInfoState.putString("title", trackInfoTitle);
		trackInfoState.putString("artist", trackInfoArtist);
		trackInfoState.putString("album", trackInfoAlbum);
		trackInfoState.putString("year", trackInfoYear);
		trackInfoState.putString("genre", trackInfoGenre);
		trackInfoState.putString("comment", trackInfoComment);
		trackInfoState.putString("path", trackInfoPath);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// This stays null until info has been shown, and onCreate then leaves the fields empty.
		outState.putBundle(STATE_TRACK_INFO, trackInfoState);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if(id == 3)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			return progress;
		}
		// Dialog 2 is built only once the fields are ready; otherwise the default onCreateDialog
		// handles the id.
		if(id == 2 && trackInfoReady)
		{
			String[] labels = getResources().getStringArray(R.array.track_info_labels);
			// Values line up with track_info_labels by index, and null or empty ones are skipped.
			// With title "Intro", path "/x/a.mp3" and the rest empty, the text is "<label 0>:
			// Intro" and "<label 6>: /x/a.mp3" on two lines, with the last newline trimmed.
			String[] values = { trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoGenre, trackInfoComment, trackInfoPath };
			StringBuilder text = new StringBuilder();
			for(int i = 0; i < values.length; i++)
			{
				if(values[i] != null && values[i].length() > 0)
				{
					text.append(labels[i]).append(": ").append(values[i]).append('\n');
				}
			}
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(text.toString().trim())
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy()
	{
		// Closing the screen stops a load or expansion that is still running; a save goes on.
		if(isFinishing() && isManagerLoading())
		{
			startService(new Intent(actionPrefix + "action.CANCEL", null, this, managerClass));
		}
		// Pending download listeners are ended; the receiver and the service binding are released
		// before super.onDestroy.
		for(DownloadListener listener : downloadListeners.values())
		{
			listener.end();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(this);
		super.onDestroy();
	}
}
