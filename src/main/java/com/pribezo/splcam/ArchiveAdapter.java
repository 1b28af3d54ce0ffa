/*
 * Shows saved measurements as a grid of tiles with thumbnail, title and duration, and keeps a set
 * of selected row positions for batch deletion. The list passed in is sorted in place and shared
 * with the caller, so renames and removals here change the caller's list too. Thumbnails come from
 * an in-memory cache keyed by measurement ID. On a miss, the video URI and thumbnail file path go
 * to a ThumbnailLoader, whose bitmapLoaded callback fills the cache and re-binds the row. A tap
 * toggles selection in delete mode or reports the item otherwise, and a long press in delete mode
 * selects or clears every row.
 */
package com.pribezo.splcam;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

public class ArchiveAdapter extends RecyclerView.Adapter<ArchiveAdapter.ArchiveViewHolder> implements
        ThumbnailLoader.BitmapLoaderListener {
    /**
     * The constructor multiplies this by 15 * 60, giving a cap of 10800 KB on the thumbnail cache.
     */
    private static final int BITMAP_CACHE_COUNT = 12; // for images
    private final ContentResolver mContentResolver;
    private ArchiveAdapterListener mListener;
    private final ArrayList<MeasurementData> mMeasurements;
    private boolean mDeleteMode = false;
    /**
     * Holds row indices into mMeasurements, not IDs, kept in ascending order by the TreeSet;
     * removeSelected depends on that order.
     */
    private final TreeSet<Integer> mDeleteSelection;
    private final String mThumbnailPath;
    private ThumbnailLoader mThumbnailLoader;
    private final Bitmap mMissingFileThumbnail;
    /**
     * Keyed by measurement ID and sized in kilobytes through sizeOf, so the cap limits bitmap
     * memory rather than the number of entries.
     */
    private final LruCache<Long, Bitmap> mThumbnailCache;

    public interface ArchiveAdapterListener {
        void archiveAdapterItemSelected(MeasurementData measurementData);
        void archiveAdapterSelectionEmptyStatusChanged();
    }

    public enum SortMode {
        DATE,
        ALPHABETIC,
        AVERAGE_LEVEL,
        LENGTH
    }

    public class ArchiveViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {
        ImageView thumbnailView;
        TextView nameView;
        TextView durationView;

        ArchiveViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            thumbnailView = itemView.findViewById(R.id.archive_item_thumbnail_view);
            nameView = itemView.findViewById(R.id.archive_item_name_view);
            durationView = itemView.findViewById(R.id.archive_item_duration_view);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // A row being removed or animated has no position any more; the tap is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (mDeleteMode) {
                Integer pos = position;
                // Captured first so the listener hears only when the selection flips between empty
                // and non-empty, such as the first row added or the last one removed.
                boolean oldEmpty = mDeleteSelection.isEmpty();
                if (mDeleteSelection.contains(pos)) {
                    mDeleteSelection.remove(pos);
                }
                else {
                    mDeleteSelection.add(pos);
                }
                if (mDeleteSelection.isEmpty() != oldEmpty && mListener != null) {
                    mListener.archiveAdapterSelectionEmptyStatusChanged();
                }
                // need to update the thumbnail indicating selected/not
                notifyItemChanged(position);
            }
            else if (mListener != null) {
                mListener.archiveAdapterItemSelected(mMeasurements.get(position));
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (mDeleteMode) {
                // Acts as a select-all toggle: if every row is already selected the selection is
                // cleared, otherwise every index 0..size-1 is added.
                if (mDeleteSelection.size() == mMeasurements.size()) {
                    mDeleteSelection.clear();
                }
                else {
                    for (int i = 0; i < mMeasurements.size(); i++) {
                        mDeleteSelection.add(i);
                    }
                }
                // Every row is re-bound because any of their tints may have changed.
                notifyItemRangeChanged(0, mMeasurements.size());
                if (mListener != null) {
                    mListener.archiveAdapterSelectionEmptyStatusChanged();
                }
                return true; // consume event
            }
            return false;
        }
    }

    /**
     * selectionPositions may be null; when given, it restores a previous selection as row indices
     * into the list after sorting.
     */
    public ArchiveAdapter(Context context, ArrayList<MeasurementData> measurements, String thumbnailPath,
                          SortMode sortMode, boolean sortReversed, int[] selectionPositions) {
        mContentResolver = context.getContentResolver();
        mMeasurements = measurements;
        sortMeasurements(sortMode, sortReversed);
        mMissingFileThumbnail = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.ic_video_file_missing);
        mDeleteSelection = new TreeSet<>();
        if (selectionPositions != null) {
            for (int selectionPosition : selectionPositions) {
                mDeleteSelection.add(selectionPosition);
            }
        }
        mThumbnailPath = thumbnailPath;

        // Get the maximum memory available.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        // The cap is the smaller of 10800 KB and an eighth of the heap; for a 256 MB heap, 262144
        // / 8 = 32768 KB, so 10800 KB is used.
        mThumbnailCache = new LruCache<Long, Bitmap>(Math.min(BITMAP_CACHE_COUNT * 15 * 60, cacheSize)) {
            @Override
            public int sizeOf(Long key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        MeasurementData measurement = mMeasurements.get(position);
        return measurement.getOrientation() == Camera2Fragment.Orientation.PORTRAIT ? 0 : 1;
    }

    @NonNull
    @Override
    public ArchiveViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View root = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.archive_square_item, viewGroup, false);
        return new ArchiveViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull ArchiveViewHolder archiveViewHolder, int position) {
        MeasurementData measurement = mMeasurements.get(position);
        archiveViewHolder.nameView.setText(measurement.getTitle());
        long duration = measurement.getLength();
        // Length is in milliseconds and is cut to whole seconds, e.g. 95500 becomes 95.
        archiveViewHolder.durationView.setText(MiscUtils.getTimeString((int) (duration / 1000)));
        Bitmap thumbnailBitmap = mThumbnailCache.get(measurement.getID());

        if (thumbnailBitmap != null) {
            archiveViewHolder.thumbnailView.setImageBitmap(thumbnailBitmap);
        }
        else {
            Uri uri = null;
            // The MediaStore is queried when the measurement is flagged for it or on Android 10
            // and later; otherwise the video is expected under the public Movies directory in an
            // SPLCam folder.
            if (measurement.getMediaStore() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MiscUtils.MediaInfo mediaInfo = MiscUtils.getMediaStoreUri(mContentResolver, measurement.getVideoFilename());
                if (mediaInfo != null) {
                    uri = mediaInfo.mediaUri;
                }
            }
            else {
                File f = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES) + File.separator + "SPLCam" + File.separator + measurement.getVideoFilename());
                if (f.exists()) {
                    uri = Uri.fromFile(f);
                }
            }
            // uri stays null when the video is not found, and the loader is still called with the
            // thumbnail file path and the ID.
            String filepath = mThumbnailPath + File.separator + measurement.getThumbnailFilename();
            // Created lazily on the first cache miss, and then reused for every later request.
            if (mThumbnailLoader == null) {
                mThumbnailLoader = new ThumbnailLoader(this);
            }
            mThumbnailLoader.loadBitmap(mContentResolver, uri, filepath, measurement.getID());
        }
        // Selected rows get an orange tint with alpha 0x80, about half opacity; 0 is fully
        // transparent, so unselected rows show no tint.
        archiveViewHolder.thumbnailView.setColorFilter(mDeleteSelection.contains(position) ? 0x80ff6700 : 0);
    }

    @Override
    public int getItemCount() {
        return mMeasurements.size();
    }

    @Override
    public void bitmapLoaded(long id, Bitmap b) {
        // A null bitmap stores the placeholder under the ID, so later binds hit the cache instead
        // of requesting again.
        if (b != null) {
            mThumbnailCache.put(id, b);
        }
        else {
            // make sure we never have to request again if missing
            mThumbnailCache.put(id, mMissingFileThumbnail);
        }
        // The position is looked up by ID because the list may have been sorted or shortened since
        // the request; -1 means the item is gone.
        int pos = MeasurementData.getPosition(mMeasurements, id);
        if (pos != -1) {
            notifyItemChanged(pos);
        }
    }

    public void setListener(ArchiveAdapterListener listener) {
        mListener = listener;
    }

    public void updateName(long id, String newName) {
        if (mMeasurements == null) {
            return;
        }
        int index = MeasurementData.getPosition(mMeasurements, id);
        if (index != -1) {
            MeasurementData data = mMeasurements.get(index);
            data.setTitle(newName);
            // The video filename follows the title, e.g. renaming to "Concert" sets "Concert.mp4".
            data.setVideoFilename(newName + ".mp4");
            mMeasurements.set(index, data);
            notifyItemChanged(index);
        }
    }

    public void removeItem(long id) {
        if (mMeasurements == null) {
            return;
        }
        // The cache entry is dropped even when the ID is no longer in the list.
        mThumbnailCache.remove(id);
        int index = MeasurementData.getPosition(mMeasurements, id);
        if (index != -1) {
            mMeasurements.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void setDeleteMode(boolean deleteMode) {
        // Entering delete mode keeps the current selection, which lets a restored selection
        // survive construction.
        mDeleteMode = deleteMode;
        if (deleteMode) {
            return;
        }
        // Copied before clearing so the previously tinted rows can still be re-bound to lose their
        // tint.
        Integer[] pos = mDeleteSelection.toArray(new Integer[0]);
        mDeleteSelection.clear();
        for (Integer p : pos) {
            notifyItemChanged(p);
        }
    }

    public boolean getDeleteMode() {
        return mDeleteMode;
    }

    public ArrayList<MeasurementData> removeSelected() {
        // Indices are removed from highest to lowest so each removal leaves the remaining lower
        // indices valid; for selection {1, 4}, 4 goes first, whereas removing 1 first would shift
        // the old 4 to 3.
        Integer[] pos = mDeleteSelection.toArray(new Integer[0]);
        ArrayList<MeasurementData> removed = new ArrayList<>(pos.length);
        for (int i = pos.length - 1; i >= 0; i--) { // delete backwards
            mThumbnailCache.remove(mMeasurements.get(pos[i]).getID());
            removed.add(mMeasurements.remove((int) pos[i]));
            notifyItemRemoved(pos[i]);
        }
        mDeleteSelection.clear();
        mDeleteMode = false;
        // The returned list is in descending position order, and the listener is not told that the
        // selection became empty.
        return removed;
    }

    public ArrayList<MeasurementData> getMeasurements() {
        return mMeasurements;
    }

    public boolean isSelectionEmpty() {
        return mDeleteSelection.isEmpty();
    }

    /**
     * Ascending order, in the form the constructor accepts for restoring a selection.
     */
    public int[] getSelectionPositions() {
        int[] positions = new int[mDeleteSelection.size()];
        int i = 0;
        for (Integer val : mDeleteSelection) {
            positions[i++] = val;
        }
        return positions;
    }

    public void sort(SortMode mode, boolean reversed) {
        sortMeasurements(mode, reversed);
        // A full refresh, since any row may have moved.
        notifyDataSetChanged();
    }

    private void sortMeasurements(SortMode mode, boolean reversed) {
        Comparator<MeasurementData> c = null;
        // Negating each comparison result reverses the order without a second comparator.
        final int reverseMult = reversed ? -1 : 1;
        switch (mode) {
            case DATE:
                c = (o1, o2) -> reverseMult * o1.getDate().compareTo(o2.getDate());
                break;
            case LENGTH:
                c = (o1, o2) -> reverseMult * Long.compare(o1.getLength(), o2.getLength());
                break;
            case ALPHABETIC:
                c = (o1, o2) -> reverseMult * o1.getTitle().compareToIgnoreCase(o2.getTitle());
                break;
            case AVERAGE_LEVEL:
                c = (o1, o2) -> reverseMult * Float.compare(o1.getAverage(), o2.getAverage());
                break;
        }
        // Sorts the shared list in place; Collections.sort is stable, so equal keys keep their
        // previous relative order.
        Collections.sort(mMeasurements, c);
    }
}
