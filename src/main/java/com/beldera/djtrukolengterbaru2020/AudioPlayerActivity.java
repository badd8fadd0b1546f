/*
 * onCreate sets up the list and controls, registers one local receiver for the playlist service's
 * and the audio cache's broadcasts, binds AudioCacheService and AudioService, then asks the
 * playlist service to load the saved file named after the subclass. PLAYLIST_NOT_LOADED leads to
 * expandPlaylist, and LOADED or EXPANDED to showTracks; every cache broadcast only redraws the
 * rows. Both service fields stay null until their connections arrive, so every use checks them
 * first. Track info runs TrackInfoTask behind a progress dialog and reports back through
 * handleTrackInfo.
 */
package com.beldera.djtrukolengterbaru2020;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

/**
 * The audio player that the three player screens share. It loads its playlist through its own
 * playlist service (expanding and saving it from its arrays when no saved one loads), lists the
 * tracks with their cache status, plays a tapped track through AudioService and offers per track:
 * track info, download to its own audio cache, delete the download and cancel a running one.
 * Subclasses name their playlist service, resources and track-info helpers.
 */
abstract class AudioPlayerActivity extends AppCompatActivity {
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;
	/**
	 * EXTRA prefixes the playlist service's extra keys; CACHE prefixes the audio cache broadcast
	 * actions the receiver listens for.
	 */
	private static final String EXTRA = "com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.";
	private static final String CACHE = "com.beldera.djtrukolengterbaru2020.AudioCache.broadcast.";
	/** The last error message that track info kept; null when the last request had none. */
	String errorMessage;
	/**
	 * These fields are formatted by detailsText into the track info dialog.
	 */
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackGenre = "";
	String trackComment = "";
	String trackPath = "";
	boolean trackInfoReady;
	/**
	 * Each is null until its bound service connects, and null again after it disconnects.
	 */
	AudioCacheApi audioCache;
	AudioService audioService;
	/**
	 * Resource ids supplied by the subclass: the playlist id and title strings, and the four
	 * arrays sent with EXPAND.
	 */
	private final int playlistId, playlistTitle, filesArray, titlesArray, descriptionsArray, trackTypesArray;
	private ArrayAdapter<AudioItem> tracks;
	private View progress;
	private Button playPause;
	private TextView nowPlaying;
	private AlertDialog detailsDialog;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Matched by suffix, so the subclass's prefix is not needed here. Every other action
			// in the filter is a cache broadcast, which only redraws the rows; getView reads each
			// row's status afresh.
			if(action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) showTracks();
			else if(action.endsWith(".PLAYLIST_NOT_LOADED")) expandPlaylist();
			else tracks.notifyDataSetChanged();
		}
	};
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// Anything other than a LocalBinder is ignored and leaves audioCache null.
			if(!(binder instanceof LocalBinder)) return;
			audioCache = ((LocalBinder<AudioCacheApi>) binder).getService();
			// Each screen has its own cache file, the class's simple name plus .audiocache. Rows
			// are redrawn because their status text was empty while no cache was bound.
			audioCache.switchCache(getClass().getSimpleName() + ".audiocache");
			tracks.notifyDataSetChanged();
		}
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			audioCache = null;
		}
	};
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			if(!(binder instanceof LocalBinder)) return;
			audioService = ((LocalBinder<AudioService>) binder).getService();
			// From now on the service calls refreshControls on every playback change.
			audioService.setStateListener(AudioPlayerActivity.this::refreshControls);
			refreshControls();
		}
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			audioService = null;
		}
	};

	AudioPlayerActivity(final int playlistId, final int playlistTitle, final int filesArray, final int titlesArray, final int descriptionsArray, final int trackTypesArray) {
		this.playlistId = playlistId;
		this.playlistTitle = playlistTitle;
		this.filesArray = filesArray;
		this.titlesArray = titlesArray;
		this.descriptionsArray = descriptionsArray;
		this.trackTypesArray = trackTypesArray;
	}

	/** The playlist service's load intent for the saved playlist file. */
	abstract Intent createLoadIntent(String filename);
	abstract Class<? extends Service> getPlaylistService();
	/** The prefix of the playlist service's actions and broadcasts. */
	abstract String getPlaylistPrefix();
	abstract Playlist getCurrentPlaylist();
	abstract void setCurrentPlaylist(Playlist playlist);
	TrackInfoTask.Callback newTrackInfoCallback(final AudioItem item) {
		return new TrackInfoListener(this, item);
	}
	TrackDetailsListener newTrackDetailsListener(final AudioItem item) {
		return new TrackInfoLoadedListener(this, item);
	}
	Runnable newTrackInfoRunnable(final AudioItem item) {
		return new TrackInfoRunnable(this, item);
	}
	Runnable newTrackInfoFailedRunnable() {
		return new TrackInfoFailedRunnable(this);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		setTitle(playlistTitle);
		progress = findViewById(R.id.progress);
		playPause = findViewById(R.id.play_pause);
		nowPlaying = findViewById(R.id.now_playing);
		final ListView list = findViewById(R.id.tracks);
		tracks = new ArrayAdapter<AudioItem>(this, R.layout.audioplayer_track, R.id.track_title) {
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				// ArrayAdapter reuses or inflates the row and sets its default title text; all
				// three fields are then overwritten, with the cache status read on every bind.
				final View view = super.getView(position, convertView, parent);
				final AudioItem item = getItem(position);
				((TextView) view.findViewById(R.id.track_title)).setText(item.title);
				((TextView) view.findViewById(R.id.track_description)).setText(item.description);
				((TextView) view.findViewById(R.id.track_status)).setText(cacheStatus(item));
				return view;
			}
		};
		list.setAdapter(tracks);
		// A tap plays the track; a long press opens the context menu registered below.
		list.setOnItemClickListener((parent, view, position, id) -> play(tracks.getItem(position)));
		registerForContextMenu(list);
		playPause.setOnClickListener(view -> {
			if(audioService != null) audioService.togglePause();
		});
		final IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Playlist actions are the subclass's prefix plus broadcast. plus the name; cache actions
		// are CACHE plus the name.
		for(final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED"}) filter.addAction(getPlaylistPrefix() + "broadcast." + name);
		for(final String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED"}) filter.addAction(CACHE + name);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// The bindings complete later, so refreshControls first runs with no service and shows
		// Play, disabled. The receiver is registered before the load starts, so its result
		// broadcast can't be missed.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
		refreshControls();
		startService(createLoadIntent(getPlaylistFilename()));
	}

	@Override
	protected void onDestroy() {
		// Releases exactly what onCreate registered and bound.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(cacheConnection);
		unbindService(audioConnection);
		super.onDestroy();
	}

	String getPlaylistFilename() {
		// For example, Audioplayer_1595050087_d5e45dcc6b.playlist. The same name is used for
		// loading and for the save after EXPAND.
		return getClass().getSimpleName() + ".playlist";
	}

	/** No saved playlist loaded: expand the template from the arrays and save the result. */
	void expandPlaylist() {
		// Runs on PLAYLIST_NOT_LOADED. The current playlist is set to a new one built from the id
		// and title strings before EXPAND is requested.
		setCurrentPlaylist(new Playlist(getString(playlistId), getString(playlistTitle)));
		// An explicit intent to the subclass's playlist service, with the action prefix plus
		// action.EXPAND, the four array ids, the playlist file name and a request to save after
		// expanding.
		startService(new Intent(getPlaylistPrefix() + "action.EXPAND", null, this, getPlaylistService())
				.putExtra(EXTRA + "FILES_RES_ID", filesArray).putExtra(EXTRA + "TITLES_RES_ID", titlesArray)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsArray).putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesArray)
				.putExtra(EXTRA + "FILENAME", getPlaylistFilename()).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	void showTracks() {
		final Playlist playlist = getCurrentPlaylist();
		// The adapter is cleared even when no playlist is current, which leaves an empty list; the
		// progress view is hidden either way.
		tracks.clear();
		if(playlist != null) tracks.addAll(playlist.tracks);
		hideProgress();
	}

	ArrayAdapter<AudioItem> getTracks() {
		return tracks;
	}

	/** The cached file when the audio cache holds the track, else its URL. */
	String sourceOf(final AudioItem item) {
		// Three checks: a bound cache, the item marked downloaded, and the file still on disk. A
		// file removed outside the cache falls back to the URL.
		if(audioCache != null && audioCache.isDownloaded(item.url) && new File(audioCache.getPath(item.url)).exists()) return audioCache.getPath(item.url);
		return item.url;
	}

	String cacheStatus(final AudioItem item) {
		if(audioCache == null || !audioCache.hasItem(item.url)) return "";
		final CacheItem cached = audioCache.getItem(item.url);
		// A READY item that is downloaded shows as DOWNLOADED. The status ordinal indexes the
		// cache_status array, so that array needs one string per status, in enum order.
		final CacheItem.Status status = cached.status == CacheItem.Status.READY && cached.downloaded ? CacheItem.Status.DOWNLOADED : cached.status;
		return getResources().getStringArray(R.array.cache_status)[status.ordinal()];
	}

	void play(final AudioItem item) {
		// Nothing plays until AudioService is bound.
		if(audioService != null) audioService.play(sourceOf(item), item.title);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		getMenuInflater().inflate(R.menu.audioplayer_track_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		// Only menus that carry adapter info reach onTrackAction; a missing info or an unhandled
		// id falls through to the superclass.
		return info != null && onTrackAction(menuItem.getItemId(), tracks.getItem(info.position)) || super.onContextItemSelected(menuItem);
	}

	/** Runs a track's action from its context menu. */
	boolean onTrackAction(final int action, final AudioItem item) {
		// Track info works without the cache. The download actions need the cache and report not
		// handled while it is unbound.
		if(action == R.id.track_info) showTrackInfo(item);
		else if(audioCache == null) return false;
		else if(action == R.id.download_track) audioCache.download(item.url);
		else if(action == R.id.delete_download) audioCache.deleteDownload(item.url);
		else if(action == R.id.cancel_download) audioCache.cancelDownload(item.url);
		else return false;
		return true;
	}

	void showTrackInfo(final AudioItem item) {
		// errorMessage is cleared first, so handleTrackInfo sees only a failure from this request.
		// The task reads the same source that play would use.
		errorMessage = null;
		showDialog(DIALOG_PROGRESS);
		new TrackInfoTask(sourceOf(item), newTrackInfoCallback(item)).execute();
	}

	/** With tags, fills the details through the details listener; else shows title and path, or the failure. */
	void handleTrackInfo(final AudioItem item, final TrackDetails trackDetails) {
		// Tag details go to the details listener on the calling thread. The fallback runnables are
		// posted to the UI thread, and the failure one is chosen when errorMessage was set.
		if(trackDetails != null) newTrackDetailsListener(item).onTrackDetails(trackDetails);
		else runOnUiThread(errorMessage == null ? newTrackInfoRunnable(item) : newTrackInfoFailedRunnable());
	}

	void hideProgress() {
		progress.setVisibility(View.GONE);
	}

	String detailsText() {
		final String details = getString(R.string.track_details, trackTitle, trackArtist, trackAlbum, trackGenre, trackPath);
		// The comment is appended on its own line, and only when it is non-empty.
		return trackComment == null || trackComment.length() == 0 ? details : details + "\n" + trackComment;
	}

	void updateDetails() {
		// Only changes a dialog that onCreateDialog has already built; before that, the details
		// are read when the dialog is first created.
		if(detailsDialog != null) detailsDialog.setMessage(detailsText());
	}

	/** Keeps the pause control and the playing track's title in step with AudioService. */
	void refreshControls() {
		// Play/pause is enabled only once a track is prepared, and shows Pause only while it
		// plays. The title is shown even when nothing is prepared.
		final boolean hasTrack = audioService != null && audioService.hasTrack();
		playPause.setEnabled(hasTrack);
		playPause.setText(hasTrack && audioService.isPlaying() ? R.string.pause : R.string.play);
		nowPlaying.setText(audioService == null ? "" : audioService.getTitle());
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// The dialog is kept in detailsDialog so updateDetails can change its text. showDialog
		// builds each managed dialog once and then reuses it.
		if(id == DIALOG_TRACK_INFO) return detailsDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(detailsText()).setPositiveButton(android.R.string.ok, null).create();
		if(id == DIALOG_PROGRESS) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}
}
