/*
 * Combines a separately recorded temporary video file and audio file into one mp4 in the cache
 * folder by handing their descriptors to a VideoMuxRunner. It then reads the mp4's duration and
 * prepares a MediaPlayer to preview it on a SurfaceTexture. Results reach the UI only through
 * LiveData fields: player state, a position polled every 500 ms while playing, video size and
 * info, save progress and outcome, overwrite prompts and rename outcomes. Saving copies the
 * current muxed file into MediaStore or into the public Movies/SPLCam folder, on a dedicated
 * HandlerThread when the file is at least 40 MiB. The copy then becomes the current video, and a
 * jpg thumbnail is written to the app's files folder. The muxed Uri, set by onMuxingFinished or
 * setMultiplexedVideoUri, must exist before the save methods or the player can do anything.
 */
package com.pribezo.splcam;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoUtilityViewModel extends AndroidViewModel implements VideoMuxRunner.MuxingCallback {
    /**
     * Duration in milliseconds and size in bytes of the current video, published when the player
     * is prepared; null is published instead when the player can't be created.
     */
    static class VideoInfo {
        int durationMillis;
        long fileSizeBytes;
        VideoInfo(int durationMillis, long fileSizeBytes) {
            this.durationMillis = durationMillis;
            this.fileSizeBytes = fileSizeBytes;
        }
    }

    /**
     * Published when a copy finishes. videoFilename is the display name actually stored, which for
     * MediaStore may differ from the requested one; thumbnailFilename is null when no thumbnail
     * could be written.
     */
    static class SaveInfo {
        String videoFilename;
        String thumbnailFilename;
        SaveInfo(String videoFilename, String thumbnailFilename) {
            this.videoFilename = videoFilename;
            this.thumbnailFilename = thumbnailFilename;
        }
    }

    /**
     * Published instead of copying when the target name is already taken; filename is the basename
     * without ".mp4", and mediaStore tells which save method found the clash.
     */
    static class OverwriteInfo {
        String filename;
        boolean mediaStore;
        OverwriteInfo(String filename, boolean mediaStore) {
            this.filename = filename;
            this.mediaStore = mediaStore;
        }
    }

    /**
     * When newNameAsRequested is false, MediaStore stored a different display name, and
     * newFilename holds that stored name without its ".mp4" extension.
     */
    static class RenameSuccessInfo {
        String newFilename;
        boolean mediaStore;
        boolean newNameAsRequested;
        RenameSuccessInfo(String newFilename, boolean mediaStore, boolean newNameAsRequested) {
            this.newFilename = newFilename;
            this.mediaStore = mediaStore;
            this.newNameAsRequested = newNameAsRequested;
        }
    }

    /**
     * fileExists is true only when the rename was refused because the new name is already taken;
     * any other failure posts false.
     */
    static class RenameFailureInfo {
        boolean fileExists;
        String newFilename;
        RenameFailureInfo(boolean fileExists, String newFilename) {
            this.fileExists = fileExists;
            this.newFilename = newFilename;
        }
    }

    /**
     * END_REACHED is set by the completion listener and is turned back into PAUSED by seekTo.
     */
    enum PlayerState {
        PAUSED,
        PLAYING,
        END_REACHED
    }

    // Files of at least this size are copied on a background thread with progress updates
    private static final long BACKGROUND_COPY_LIMIT_BYTES = 40 * 1024 * 1024; // defined as MiB

    // Amount of data copied between two progress updates in the background copy
    private static final long BACKGROUND_COPY_UPDATE_LIMIT_BYTES = 5 * 1024 * 1024; // defined as MiB

    /**
     * Created for each background save and quit either in copyTempFileBackground's finally block
     * or in onCleared; a new background save replaces the reference.
     */
    private HandlerThread mCopyHandlerThread;

    /**
     * Rebuilt by createMediaPlayer for each muxed file that is set; null when there is no file or
     * preparing failed, which is why every player method checks for null first.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Kept so that a player prepared after the view's texture exists can attach it in its prepared
     * listener.
     */
    private Surface mSurface;
    /**
     * Size of the current muxed file; it chooses between foreground and background copying and is
     * the denominator of the copy progress percent.
     */
    private long mFileSizeBytes;
    /**
     * Milliseconds read from the file's metadata, or 0 when the metadata has no duration.
     */
    private int mVideoDuration;
    /**
     * Both temp Uris are turned into files through getPath, so they need to be file Uris.
     */
    private Uri mTempVideoUri;
    private Uri mTempAudioUri;
    private Camera2Fragment.Orientation mVideoOrientation;

    private FileInputStream mTempVideoIS;
    private FileInputStream mTempAudioIS;
    /**
     * The current video: first the muxed cache file, then after a save or a pre-Q rename the saved
     * copy, as either a file or a content Uri. Null means there is nothing to play or save.
     */
    private Uri mMuxedVideoUri = null;
    /**
     * Stops a second mux from starting; it is reset only when starting fails, so it stays true
     * after the muxer reports either success or failure.
     */
    private boolean mMultiplexingStarted = false;
    /**
     * Milliseconds since the epoch, as returned by File.lastModified; 0 until a muxed file is set.
     */
    private long mVideoLastModified = 0;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every 500 ms, so it has to be removed on pause, completion, destroy and
     * clear, or polling continues; running it through the main handler keeps setValue on the main
     * thread.
     */
    private final Runnable mSeekBarRunnable = new Runnable() {
        @Override
        public void run() {
            mPlayerPosition.setValue(getCurrentPosition());
            mMainHandler.postDelayed(this, 500);
        }
    };

    /**
     * Percent values posted from the copy thread, which is why postValue is used for it.
     */
    private final MutableLiveData<Integer> mSaveProgress = new MutableLiveData<>();
    private final MutableLiveData<SaveInfo> mSaveInfo = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mSaveFailed = new MutableLiveData<>();
    private final MutableLiveData<OverwriteInfo> mOverwriteInfo = new MutableLiveData<>();
    private final MutableLiveData<RenameSuccessInfo> mRenameSuccessInfo = new MutableLiveData<>();
    private final MutableLiveData<RenameFailureInfo> mRenameFailureInfo = new MutableLiveData<>();
    private final MutableLiveData<Size> mVideoSize = new MutableLiveData<>();
    private final MutableLiveData<Integer> mPlayerPosition = new MutableLiveData<>();
    private final MutableLiveData<VideoInfo> mVideoInfo = new MutableLiveData<>();
    private final MutableLiveData<PlayerState> mPlayerState = new MutableLiveData<>();

    public VideoUtilityViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {

        // Polling is stopped first so the runnable can't read a player that is about to be
        // released.
        mMainHandler.removeCallbacks(mSeekBarRunnable);

        if (mCopyHandlerThread != null) {
            // quitSafely still handles messages that are already due, so a posted copy that has
            // not started yet runs before the looper ends.
            mCopyHandlerThread.quitSafely();
            mCopyHandlerThread = null;
        }

        if (mMediaPlayer != null) {
            Log.d("SPLCam", "onCleared release media player");
            mMediaPlayer.stop();
            // The surface is detached before reset and release, so the player no longer renders
            // into the view's surface.
            mMediaPlayer.setSurface(null);
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        super.onCleared();
    }

    LiveData<Integer> getSaveProgress() {
        return mSaveProgress;
    }

    LiveData<SaveInfo> getSaveInfo() {
        return mSaveInfo;
    }

    /**
     * Each reset method clears a one-shot result with postValue, so it can be called from any
     * thread, and an observer that subscribes later doesn't receive the old result again as
     * LiveData's latest value.
     */
    void resetSaveInfo() {
        mSaveInfo.postValue(null);
    }

    LiveData<Boolean> getSaveFailed() {
        return mSaveFailed;
    }

    void resetSaveFailed() {
        mSaveFailed.postValue(false);
    }

    LiveData<OverwriteInfo> getOverwriteInfo() {
        return mOverwriteInfo;
    }

    void resetOverwriteInfo() {
        mOverwriteInfo.postValue(null);
    }

    LiveData<RenameSuccessInfo> getRenameSuccessInfo() {
        return mRenameSuccessInfo;
    }

    void resetRenameSuccessInfo() {
        mRenameSuccessInfo.postValue(null);
    }

    LiveData<RenameFailureInfo> getRenameFailureInfo() {
        return mRenameFailureInfo;
    }

    void resetRenameFailureInfo() {
        mRenameFailureInfo.postValue(null);
    }

    LiveData<Size> getVideoSize() {
        return mVideoSize;
    }

    LiveData<Integer> getPlayerPosition() {
        return mPlayerPosition;
    }

    LiveData<VideoInfo> getVideoInfo() {
        return mVideoInfo;
    }

    void resetVideoInfo() {
        mVideoInfo.postValue(null);
    }

    LiveData<PlayerState> getPlayerState() {
        return mPlayerState;
    }

    long getVideoLastModified() {
        return mVideoLastModified;
    }

    Uri getMuxedVideoUri() {
        return mMuxedVideoUri;
    }

    /**
     * Stores the inputs and starts muxing only when there is no muxed file and no mux has started,
     * so calling it again only overwrites the fields.
     */
    void setMultiplexingData(@NonNull final Uri tempVideoUri, @NonNull final Uri tempAudioUri, Camera2Fragment.Orientation videoOrientation) {
        mTempVideoUri = tempVideoUri;
        mTempAudioUri = tempAudioUri;
        mVideoOrientation = videoOrientation;

        if (mMuxedVideoUri == null && !mMultiplexingStarted) {
            startMultiplexing();
        }
    }

    /**
     * Sets an already-muxed file directly; passing null clears the Uri but leaves any existing
     * player running.
     */
    void setMultiplexedVideoUri(@Nullable final Uri newMuxedVideoUri,
                                long fileSizeBytes, long videoLastModified) {
        mMuxedVideoUri = newMuxedVideoUri;
        mFileSizeBytes = fileSizeBytes;
        mVideoLastModified = videoLastModified;

        if (mMuxedVideoUri != null) {
            setupMultiplexedFile();
        }
    }

    /**
     * Reads the duration string in milliseconds before the player is built, because the prepared
     * listener publishes mVideoDuration with the file size.
     */
    private void setupMultiplexedFile() {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(getApplication(), mMuxedVideoUri);
        String StrDuration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (StrDuration != null) {
            mVideoDuration = Integer.parseInt(StrDuration);
        } else {
            mVideoDuration = 0;
        }
        // release is wrapped because it declares IOException; a failure here is only logged and
        // the player is still created.
        try {
            metaRetriever.release();
        } catch (IOException ex) {
            Log.e("SPLCam", "Metadata retriever release failed", ex);
        }
        createMediaPlayer();
    }

    private void createMediaPlayer() {

        // Destroying the old player first also posts PAUSED and position 0, so the UI starts from
        // a clean state for the new file.
        if (mMediaPlayer != null) {
            destroyMediaPlayer();
        }

        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(getApplication(), mMuxedVideoUri);

            // Without a valid surface only the info and position are published, and
            // setSurfaceTexture attaches the surface and publishes the size later.
            mMediaPlayer.setOnPreparedListener(mp -> {
                if (mSurface != null && mSurface.isValid()) {
                    mMediaPlayer.setSurface(mSurface);
                    mVideoSize.setValue(new Size(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight()));
                }
                mVideoInfo.setValue(new VideoInfo(mVideoDuration, mFileSizeBytes));
                mPlayerPosition.setValue(0);
                mp.seekTo(0);
            });

            // On completion, polling stops and END_REACHED is published; a later start() on a
            // completed MediaPlayer plays from the beginning.
            mMediaPlayer.setOnCompletionListener(
                    mp -> {
                        mMainHandler.removeCallbacks(mSeekBarRunnable);
                        mPlayerState.setValue(PlayerState.END_REACHED);
                    });

            // prepare blocks the calling thread until the file is ready or throws, which lands in
            // the catch below.
            mMediaPlayer.prepare();

        } catch (Exception ex) {
            Log.e("SPLCam", "Create media player exception", ex);
            // The broken player is dropped, and the view shows the video as unavailable.
            mMediaPlayer.release();
            mMediaPlayer = null;
            mVideoInfo.setValue(null);
        }
    }

    /**
     * Uses postValue, so it can be called off the main thread; the PAUSED state and position 0 are
     * posted even when there is no player.
     */
    void destroyMediaPlayer() {
        mPlayerState.postValue(PlayerState.PAUSED);
        mPlayerPosition.postValue(0);
        if (mMediaPlayer != null) {
            mMainHandler.removeCallbacks(mSeekBarRunnable);
            mMediaPlayer.stop();
            mMediaPlayer.setSurface(null);
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        // A new Surface wraps the texture each time; if a player already exists, it is attached
        // immediately and the size is published, because the prepared listener may already have
        // run without a surface.
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
            mVideoSize.setValue(new Size(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight()));
        }
    }

    void surfaceTextureDestroyed() {
        // The player is detached before the surface is released, so it never renders into a
        // released surface.
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
        }

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * Toggles between pause and play; polling starts with zero delay on play so the position
     * updates at once, and stops on pause.
     */
    void playPauseVideo() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mMainHandler.removeCallbacks(mSeekBarRunnable);
                mPlayerState.setValue(PlayerState.PAUSED);
            } else {
                mMediaPlayer.start();
                mMainHandler.postDelayed(mSeekBarRunnable, 0);
                mPlayerState.setValue(PlayerState.PLAYING);
            }
        }
    }

    /**
     * Takes a position in milliseconds and posts it straight away, so the seek bar follows without
     * waiting for the next poll; END_REACHED becomes PAUSED, so the UI no longer shows the end
     * after moving away from it.
     */
    void seekTo(int position) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(position);
            mPlayerPosition.postValue(position);
            // getValue does not see values that were posted but not yet delivered.
            if (mPlayerState.getValue() == PlayerState.END_REACHED) {
                mPlayerState.postValue(PlayerState.PAUSED);
            }
        }
    }

    /**
     * Returns 0 when there is no player, which is also what the seek bar runnable then publishes.
     */
    int getCurrentPosition() {
        int currentPosition = 0;
        if (mMediaPlayer != null) {
            currentPosition = mMediaPlayer.getCurrentPosition();
        }
        return currentPosition;
    }

    private void startMultiplexing() {

        try {
            // The flag is set before anything can fail, and the catch below clears it again so a
            // later setMultiplexingData can retry.
            mMultiplexingStarted = true;

            File tempVideo = new File(mTempVideoUri.getPath());
            // The streams are kept in fields because the muxer uses their descriptors after this
            // method returns. They are closed in onMuxingFinished, or here if the start fails.
            mTempVideoIS = new FileInputStream(tempVideo);
            FileDescriptor videoDescriptor = mTempVideoIS.getFD();

            File tempAudio = new File(mTempAudioUri.getPath());
            mTempAudioIS = new FileInputStream(tempAudio);
            FileDescriptor audioDescriptor = mTempAudioIS.getFD();

            // createTempFile adds a unique part between the prefix and ".mp4", so each mux writes
            // a fresh file in the cache folder.
            File outfile = File.createTempFile("nmtempmuxed", ".mp4", getApplication().getCacheDir());

            VideoMuxRunner videoMuxRunner = new VideoMuxRunner();
            // Muxing completes through the onMuxingFinished callback on this object and is not
            // awaited here.
            videoMuxRunner.muxVideo(outfile.getAbsolutePath(),
                    videoDescriptor, audioDescriptor, this, mVideoOrientation);

        } catch (IOException ex) {
            mMultiplexingStarted = false;
            // The streams opened before the failure are closed.
            try {
                if (mTempVideoIS != null) {
                    mTempVideoIS.close();
                }
                if (mTempAudioIS != null) {
                    mTempAudioIS.close();
                }
            } catch (IOException e) {
                Log.e("SPLCam", "Close of muxing temp files failed", e);
            }
            Toast.makeText(getApplication(), "Muxing start: multiplexing failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Publishes SaveFailed when nothing is muxed yet. If a MediaStore entry named basename +
     * ".mp4" exists, it only posts an OverwriteInfo; unlike saveToPublicFolder, there is no
     * overwrite argument. Otherwise it inserts a pending row and copies into it.
     */
    void saveToMediaStore(String basename) {
        if (mMuxedVideoUri == null) {
            mSaveFailed.postValue(true);
            return;
        }

        // Save both the mp4 and the thumbnail bitmap to storage (copy temp file, generate bitmap)
        boolean fileExists = false;
        ContentResolver contentResolver = getApplication().getContentResolver();
        MiscUtils.MediaInfo mediaInfo = MiscUtils.getMediaStoreUri(contentResolver, basename + ".mp4");
        if (mediaInfo != null && mediaInfo.mediaUri != null) {
            fileExists = true;
        }

        if (fileExists) {
            // Open overwrite dialog in activity
            mOverwriteInfo.postValue(new OverwriteInfo(basename, true));
        } else {
            // Create contentvalues and insert to MediaStore mp4 file space (Uri), retrieve
            // actual file display name (mp4) for later use.
            ContentValues videoContentDetails = new ContentValues();
            String path = Environment.DIRECTORY_MOVIES + File.separator + "SPLCam" + File.separator;
            // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY are MediaStore columns and
            // constants that Android added in API 29.
            videoContentDetails.put(MediaStore.Video.Media.RELATIVE_PATH, path);
            videoContentDetails.put(MediaStore.Video.Media.TITLE, basename + ".mp4");
            videoContentDetails.put(MediaStore.Video.Media.DISPLAY_NAME, basename + ".mp4");
            videoContentDetails.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            videoContentDetails.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            // DATE_ADDED is stored in seconds, while DATE_TAKEN is in milliseconds, hence the
            // division by 1000.
            videoContentDetails.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            // A pending row is hidden from other apps until the copy method sets IS_PENDING back
            // to 0.
            videoContentDetails.put(MediaStore.Video.Media.IS_PENDING, 1);

            Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            String[] projection = new String[]{MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DISPLAY_NAME};
            Uri videoFileUri = contentResolver.insert(collection, videoContentDetails);
            // The row is read back because the name actually stored is what SaveInfo reports; the
            // requested name is kept if the cursor is empty.
            Cursor c = contentResolver.query(videoFileUri, projection, null, null, null);
            String videoFilename = basename + ".mp4";
            int displayNameCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            if (c.moveToNext()) {
                // Get actual created displayname (might have (i) to it with colliding filenames)
                videoFilename = c.getString(displayNameCol);
            }
            c.close();

            // For example, a 50 MiB file is at least the 40 MiB limit and is copied on the new
            // thread with progress updates, while a 10 MiB file is copied on the calling thread
            // with no progress.
            if (mFileSizeBytes >= BACKGROUND_COPY_LIMIT_BYTES) {
                mCopyHandlerThread = new HandlerThread("com.pribezo.splcam.FileCopyHandlerThread");
                mCopyHandlerThread.start();
                Handler copyHandler = new Handler(mCopyHandlerThread.getLooper());
                // The lambda needs an effectively final copy, because videoFilename may be
                // reassigned above.
                String finalVideoFilename = videoFilename;
                copyHandler.post(() -> {
                    try {
                        copyTempFileBackground(finalVideoFilename, mMuxedVideoUri, videoFileUri, true);
                    } catch (IOException e) {
                        // On a copy failure the inserted row is deleted, so no empty entry is left
                        // in MediaStore.
                        contentResolver.delete(videoFileUri, null, null);
                        mSaveFailed.postValue(true);
                    }
                });
            } else {
                try {
                    copyTempFile(videoFilename, mMuxedVideoUri, videoFileUri, true);
                } catch (IOException e) {
                    contentResolver.delete(videoFileUri, null, null);
                    mSaveFailed.postValue(true);
                }
            }
        }
    }

    /**
     * Saves to Movies/SPLCam on external storage as a plain file. It fails when the storage isn't
     * mounted or the folder can't be created. An existing file is replaced only when overwrite is
     * true; otherwise an OverwriteInfo is posted and nothing is copied.
     */
    void saveToPublicFolder(String basename, boolean overwrite) {
        // Save both the mp4 and the thumbnail bitmap to storage (copy temp file, generate bitmap)
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            mSaveFailed.postValue(true);
            return;
        }

        File saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                + File.separator + "SPLCam");
        if (!saveDir.exists()) {
            // If parent does not exist, mkdirs() creates the entire path
            if (!saveDir.mkdirs()) {
                // Error in creating the folder
                Log.e("SPLCam", "Error creating public folder: " + saveDir.getAbsolutePath());
                mSaveFailed.postValue(true);
                return;
            }
        }

        String videoFilename = basename + ".mp4";
        File file = new File(saveDir.getAbsolutePath() + File.separator + videoFilename);
        if (!file.exists()) {
            // Target path does not exists, copy temporary video file (mp4)
            Uri videoFileUri = Uri.fromFile(file);
            if (mFileSizeBytes >= BACKGROUND_COPY_LIMIT_BYTES) {
                mCopyHandlerThread = new HandlerThread("com.pribezo.splcam.FileCopyHandlerThread");
                mCopyHandlerThread.start();
                Handler copyHandler = new Handler(mCopyHandlerThread.getLooper());
                copyHandler.post(() -> {
                    try {
                        copyTempFileBackground(videoFilename, mMuxedVideoUri, videoFileUri, false);
                    } catch (IOException e) {
                        mSaveFailed.postValue(true);
                    }
                });
            } else {
                try {
                    copyTempFile(videoFilename, mMuxedVideoUri, videoFileUri, false);
                } catch (IOException e) {
                    mSaveFailed.postValue(true);
                }
            }
        } else {
            if (overwrite) {
                // Target path exists, user asked to overwrite, so just overwrite the file
                Uri videoFileUri = Uri.fromFile(file);
                if (mFileSizeBytes >= BACKGROUND_COPY_LIMIT_BYTES) {
                    mCopyHandlerThread = new HandlerThread("com.pribezo.splcam.FileCopyHandlerThread");
                    mCopyHandlerThread.start();
                    Handler copyHandler = new Handler(mCopyHandlerThread.getLooper());
                    copyHandler.post(() -> {
                        try {
                            copyTempFileBackground(videoFilename, mMuxedVideoUri, videoFileUri, false);
                        } catch (IOException e) {
                            mSaveFailed.postValue(true);
                        }
                    });
                } else {
                    try {
                        copyTempFile(videoFilename, mMuxedVideoUri, videoFileUri, false);
                    } catch (IOException e) {
                        mSaveFailed.postValue(true);
                    }
                }
            } else {
                // Open overwrite dialog in activity
                mOverwriteInfo.postValue(new OverwriteInfo(basename, false));
            }
        }
    }

    // mediaStore is true iff the filename being renamed is in MediaStore folder
    void rename(String oldFilename, String newFilename, boolean mediaStore) {
        if (mediaStore) {
            ContentResolver contentResolver = getApplication().getContentResolver();
            MiscUtils.MediaInfo mediaInfo = MiscUtils.getMediaStoreUri(contentResolver, newFilename + ".mp4");
            if (mediaInfo != null && mediaInfo.mediaUri != null) {
                mRenameFailureInfo.postValue(
                        new RenameFailureInfo(true, newFilename));
            } else {
                mediaInfo = MiscUtils.getMediaStoreUri(contentResolver, oldFilename);
                if (mediaInfo != null && mediaInfo.mediaUri != null) {
                    // Update display name of the Mp4
                    ContentValues videoContentDetails = new ContentValues();
                    String newFilenameWithExt = newFilename + ".mp4";
                    videoContentDetails.put(MediaStore.Video.Media.DISPLAY_NAME, newFilenameWithExt);
                    // Only DISPLAY_NAME is changed; the row's TITLE keeps the value set when it
                    // was saved.
                    int updatedRows = contentResolver.update(mediaInfo.mediaUri, videoContentDetails, null, null);
                    if (updatedRows > 0) {
                        String[] projection = new String[]{MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DISPLAY_NAME};
                        Cursor c = contentResolver.query(mediaInfo.mediaUri, projection, null, null, null);
                        String videoFilename = newFilenameWithExt;
                        int displayNameCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                        if (c.moveToNext()) {
                            videoFilename = c.getString(displayNameCol);
                        }
                        c.close();

                        // For example, if "trip" was requested and the row came back as "trip
                        // (1).mp4", "trip (1)" is posted with newNameAsRequested false.
                        if (!videoFilename.equals(newFilenameWithExt)) {
                            // The extension is still the same
                            videoFilename = videoFilename.substring(0, videoFilename.lastIndexOf(".mp4"));
                            mRenameSuccessInfo.postValue(
                                    new RenameSuccessInfo(videoFilename, true, false));
                        } else {
                            mRenameSuccessInfo.postValue(
                                    new RenameSuccessInfo(newFilename, true, true));
                        }
                    } else {
                        mRenameFailureInfo.postValue(
                                new RenameFailureInfo(false, newFilename));
                    }
                } else {
                    mRenameFailureInfo.postValue(
                            new RenameFailureInfo(false, newFilename));
                }
            }
        } else {
            // From Android Q on, a non-MediaStore rename always fails with fileExists false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mRenameFailureInfo.postValue(
                        new RenameFailureInfo(false, newFilename));
            } else {
                // The file renamed is whatever mMuxedVideoUri points to, which is the saved copy
                // after saveToPublicFolder or the cache file if nothing was saved.
                File mp4OldFile = new File(mMuxedVideoUri.getPath());
                File mp4NewFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                        + File.separator + "SPLCam" + File.separator
                        + newFilename + ".mp4");

                if (mp4NewFile.exists()) {
                    mRenameFailureInfo.postValue(
                            new RenameFailureInfo(true, newFilename));
                } else {
                    // renameTo returns false instead of throwing, for example when the source and
                    // target are on different file systems.
                    if (!mp4OldFile.renameTo(mp4NewFile)) {
                        mRenameFailureInfo.postValue(
                                new RenameFailureInfo(false, newFilename));
                    } else {
                        // The renamed file becomes the current video, so later saves and renames
                        // use the new path.
                        mMuxedVideoUri = Uri.fromFile(mp4NewFile);
                        mRenameSuccessInfo.postValue(
                                new RenameSuccessInfo(newFilename, false, true));
                    }
                }
            }
        }
    }

    /**
     * Copies in 1 KiB reads through a buffered output. The source is opened through the
     * ContentResolver, so file and content Uris both work. An exception from the copy reaches the
     * caller before mMuxedVideoUri changes. Runs on whichever thread calls it, which is why only
     * postValue is used for results.
     */
    private void copyTempFile(String videoFilename, Uri srcUri, Uri dstUri, boolean mediaStore) throws IOException {
        ContentResolver contentResolver = getApplication().getContentResolver();

        // Copy file to mp4 file to intented location file
        // The media store is a special case where the video file already exists!!
        // Note: the file needs to be buffered while it is copied for speed (small chunks *ping*pong*ping*)
        if (mediaStore) {
            try (InputStream in = contentResolver.openInputStream(srcUri);
                 OutputStream out = new BufferedOutputStream(
                         contentResolver.openOutputStream(dstUri))) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
        } else {
            try (InputStream in = contentResolver.openInputStream(srcUri);
                 OutputStream out = new BufferedOutputStream(
                         new FileOutputStream(dstUri.getPath()))) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
        }

        // Set new MediaStore flags (valid only for MediaStore files)
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && mediaStore) {
            ContentValues videoContentDetails = new ContentValues();
            videoContentDetails.put(MediaStore.Video.Media.IS_PENDING, 0);
            contentResolver.update(dstUri, videoContentDetails, null, null);
            String[] projection = new String[]{MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DISPLAY_NAME};
            Cursor c = contentResolver.query(dstUri, projection, null, null, null);
            int displayNameCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            if (c.moveToNext()) {
                videoFilename = c.getString(displayNameCol);
            }
            c.close();
        }

        // Copy is done, the saved file becomes the current video
        mMuxedVideoUri = dstUri;

        // Generate thumbnail bitmap
        String filename = saveThumbnailBitmap(dstUri, mediaStore);

        // Only plain files are handed to the media scanner; a MediaStore row is already indexed.
        if (!mediaStore) {
            MediaScannerConnection.scanFile(getApplication(), new String[]{dstUri.getPath()}, null, null);
        }

        // Post thumbnail filename (jpg) as save complete signal
        mSaveInfo.postValue(new SaveInfo(videoFilename, filename));
    }

    /**
     * Runs on mCopyHandlerThread with the same steps as copyTempFile, but posts progress and,
     * unlike copyTempFile, replaces mMuxedVideoUri before clearing IS_PENDING. Every result leaves
     * through postValue because this is not the main thread.
     */
    private void copyTempFileBackground(String videoFilename, Uri srcUri, Uri dstUri, boolean mediaStore) throws IOException {
        ContentResolver contentResolver = getApplication().getContentResolver();

        // Copy file to mp4 file to intented location file
        // The media store is a special case where the video file already exists!!
        // Note: the file needs to be buffered while it is copied for speed (small chunks *ping*pong*ping*)
        try {
            if (mediaStore) {
                try (InputStream in = contentResolver.openInputStream(srcUri);
                     OutputStream out = new BufferedOutputStream(
                             contentResolver.openOutputStream(dstUri))) {
                    backgroundCopyLoop(in, out);
                }
            } else {
                try (InputStream in = contentResolver.openInputStream(srcUri);
                     OutputStream out = new BufferedOutputStream(
                             new FileOutputStream(dstUri.getPath()))) {
                    backgroundCopyLoop(in, out);
                }
            }
        } finally {
            // The finally block runs on the copy thread itself, so quitSafely lets the current
            // message finish and then ends the looper, whether the copy succeeded or threw.
            if (mCopyHandlerThread != null) {
                mCopyHandlerThread.quitSafely();
                mCopyHandlerThread = null;
            }
        }

        // Copy is done, the saved file becomes the current video
        mMuxedVideoUri = dstUri;

        // Set new MediaStore flags (valid only for MediaStore files)
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && mediaStore) {
            ContentValues videoContentDetails = new ContentValues();
            videoContentDetails.put(MediaStore.Video.Media.IS_PENDING, 0);
            contentResolver.update(dstUri, videoContentDetails, null, null);
            String[] projection = new String[]{MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DISPLAY_NAME};
            Cursor c = contentResolver.query(dstUri, projection, null, null, null);
            int displayNameCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            if (c.moveToNext()) {
                videoFilename = c.getString(displayNameCol);
            }
            c.close();
        }

        // Generate thumbnail bitmap
        String filename = saveThumbnailBitmap(dstUri, mediaStore);

        if (!mediaStore) {
            MediaScannerConnection.scanFile(getApplication(), new String[]{dstUri.getPath()}, null, null);
        }

        // Post thumbnail filename (jpg) as save complete signal
        mSaveInfo.postValue(new SaveInfo(videoFilename, filename));
    }

    // Copies the stream and posts the copy progress (percent) after every update limit worth of data
    private void backgroundCopyLoop(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        long updateProbe = BACKGROUND_COPY_UPDATE_LIMIT_BYTES;
        long totalCopy = 0;
        int len;
        while ((len = in.read(buf)) != -1) {
            totalCopy += len;
            updateProbe -= len;
            if (updateProbe <= 0) {
                // The ratio is computed in double and truncated, for example 45 MiB copied of 97
                // MiB gives 46.39, posted as 46; a 100 MiB file posts 5, 10 and so on up to 100.
                int percent = (int) ((double) totalCopy / mFileSizeBytes * 100.0);
                mSaveProgress.postValue(percent);
                updateProbe = BACKGROUND_COPY_UPDATE_LIMIT_BYTES;
            }
            out.write(buf, 0, len);
        }
    }

    // Creates a jpg thumbnail of the video in the app's thumbnails folder, returns its filename
    private String saveThumbnailBitmap(Uri dstUri, boolean mediaStore) {
        File dir = new File(getApplication().getFilesDir().getAbsolutePath() + File.separator + "thumbnails");
        if (!dir.exists()) {
            // If parent does not exist, mkdirs() creates the entire path
            if (!dir.mkdirs()) {
                return null;
            }
        }
        Bitmap bitmap;
        // On Q and later, a MediaStore Uri is thumbnailed through the ContentResolver with a 480 x
        // 480 bound; otherwise the thumbnail is read from the Uri's file path.
        if (mediaStore && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
            try {
                bitmap = getApplication().getContentResolver().loadThumbnail(dstUri,
                        new Size(480, 480),
                        null);
            } catch (IOException ex) {
                Log.d("SPLCam", "Thumbnail loading failed (MediaStore)");
                bitmap = null;
            }
        } else {
            bitmap = ThumbnailUtils.createVideoThumbnail(dstUri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
        }

        Bitmap thumbnail;
        if (bitmap != null) {
            // extractThumbnail scales and center-crops to exactly 480 x 480, and
            // OPTIONS_RECYCLE_INPUT frees the source bitmap.
            thumbnail = ThumbnailUtils.extractThumbnail(bitmap,
                    480, 480, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } else {
            return null;
        }

        // The name is only precise to the second, so two thumbnails made in the same second get
        // the same name, and the later one replaces the earlier.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
        String filename = "thumb_" + simpleDateFormat.format(new Date().getTime())
                + ".jpg";

        File destination = new File(dir.getAbsolutePath() + File.separator + filename);
        try (FileOutputStream out = new FileOutputStream(destination)) {
            // Written as JPEG at quality 92; a write failure is only logged, and the filename is
            // still returned.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 92, out);
        } catch (IOException ex) {
            Log.e("SPLCam", "thumbnail compress failed", ex);
        }

        return filename;
    }

    @Override
    public void onMuxingFinished(final Uri outUri) {
        if (outUri != null) {
            mMuxedVideoUri = outUri;
            // Close all input stream file descriptors and delete temp files, no need to update files since they won't be needed
            try {
                // An IOException from the first close skips the remaining closes and deletes, and
                // it is only logged.
                mTempVideoIS.close();
                mTempAudioIS.close();

                File temp = new File(mTempVideoUri.getPath());
                temp.delete();
                temp = new File(mTempAudioUri.getPath());
                temp.delete();
            } catch (IOException ex) {
                Log.e("SPLCam", "Close and delete of muxing temp files failed", ex);
            }

            // The output Uri is read as a file path here, so the muxer has to report a file Uri.
            File muxedFile = new File(mMuxedVideoUri.getPath());
            mFileSizeBytes = muxedFile.length();
            mVideoLastModified = muxedFile.lastModified();

            setupMultiplexedFile();
        } else {
            // Muxing failed
            try {
                mTempVideoIS.close();
                mTempAudioIS.close();
            } catch (IOException ex) {
                Log.e("SPLCam", "Close of muxing temp files failed", ex);
            }
            Toast.makeText(getApplication(), "Muxing finished: multiplexing failed", Toast.LENGTH_SHORT).show();
        }
    }
}
