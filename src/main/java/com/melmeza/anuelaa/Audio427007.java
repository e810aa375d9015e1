/*
 * Sets up a second track list screen on top of Audio427010, and every method here is an override
 * of it. The resource overrides give this list's title, string arrays and row layout. The file
 * overrides give its playlist folder, playlist file and cache file. Manager calls go to the static
 * methods of Audio427007_PlaylistManager. The factories bind Audio427007's own track-info helper
 * classes to this activity and, where one is given, the item.
 */
package com.melmeza.anuelaa;

import android.content.Intent;

/**
 * The screen of another track list, shown as Audio427010 shows its own: it overrides the values
 * that are particular to a screen, and its playlist manager is Audio427007_PlaylistManager.
 */
public class Audio427007 extends Audio427010 {

    @Override
    protected int titleRes() {
        return R.string.Audio427007_activity_title;
    }

    /**
     * Files, titles, descriptions and types are four separate string-array resources, all named
     * for this list.
     */
    @Override
    protected int filesArray() {
        return R.array.Audio427007_track_files;
    }

    @Override
    protected int titlesArray() {
        return R.array.Audio427007_track_titles;
    }

    @Override
    protected int descriptionsArray() {
        return R.array.Audio427007_track_descriptions;
    }

    @Override
    protected int typesArray() {
        return R.array.Audio427007_track_types;
    }

    @Override
    protected int rowLayout() {
        return R.layout.audio_list_row_audio427007;
    }

    @Override
    protected String playlistFolder() {
        return "Audio427007/playlist_856301_739462_427007";
    }

    @Override
    protected String playlistFile() {
        return "Audio427007_playlist.json";
    }

    @Override
    protected String cacheFile() {
        return "Audio427007_cache.dat";
    }

    /**
     * This is the same manager class whose static methods the overrides below call, so the service
     * started and the state queried belong to one manager.
     */
    @Override
    protected Class<? extends android.app.Service> managerClass() {
        return Audio427007_PlaylistManager.class;
    }

    @Override
    protected String managerPrefix() {
        return Audio427007_PlaylistManager.getActionPrefix();
    }

    @Override
    protected String managerExtraPrefix() {
        // Unlike managerPrefix, this extra prefix is a fixed string and does not come from the
        // manager class.
        return "com.melmeza.anuelaa.PlaylistManager.extra.";
    }

    @Override
    protected void setManagerPlaylist(Playlist p) {
        Audio427007_PlaylistManager.setCurrentPlaylist(p);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio427007_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * The status, loading, saving and expanding checks all pass this activity as the context.
     */
    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio427007_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio427007_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio427007_PlaylistManager.isSaving(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio427007_PlaylistManager.isExpanding(this);
    }

    @Override
    protected Intent createManagerLoadIntent(String file) {
        return Audio427007_PlaylistManager.createLoadIntent(this, file);
    }

    /**
     * Each factory call builds a new object tied to this activity, so results are written into
     * this screen's track-info fields.
     */
    @Override
    protected CacheFetchTask.Listener newCacheFetchListener(AudioItem item) {
        return new Audio427007_TrackInfoDownloadListener(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio427007_TrackInfoLoadListener(this, item);
    }

    /**
     * The fallback closes dialog 3 and opens dialog 2 with only the item's title and description.
     */
    @Override
    protected Runnable newFallbackInfoRunnable(AudioItem item) {
        return new Audio427007_TrackInfoFallbackTask(this, item);
    }

    /**
     * The error task closes dialog 3 and shows a long toast, and it never opens dialog 2.
     */
    @Override
    protected Runnable newClearInfoRunnable() {
        return new Audio427007_TrackInfoErrorTask(this);
    }
}
