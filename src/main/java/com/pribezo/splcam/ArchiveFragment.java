/*
 * Hosts the archive grid. When its view is created, it reads measurements through
 * MeasurementDataJson, loads the sort settings from preferences and builds an ArchiveAdapter, then
 * forwards the adapter's events to the hosting context, which must implement
 * ArchiveFragmentListener. Delete mode and selected positions are copied from the adapter in
 * onPause, written in onSaveInstanceState, and passed to a new adapter on recreation. Public
 * methods let the host re-sort, rename, remove or batch-delete items. While no adapter exists,
 * before onCreateView or after onDestroyView, they do nothing or return an empty result.
 */
package com.pribezo.splcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.io.File;
import java.util.ArrayList;

public class ArchiveFragment extends Fragment implements ArchiveAdapter.ArchiveAdapterListener {
    private static final String BANNER_AD_UNIT = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private ArchiveFragmentListener mListener;
    private static final String ARG_PERSONALIZED_ADS = "arg_personalized_ads";
    private static final String ARG_DELETE_MODE = "arg_delete_mode";
    private final static String ARG_DELETE_SELECTION = "arg_delete_selection";
    private ArchiveAdapter mAdapter;
    /**
     * Last known selection; isSelectionEmpty uses it while the adapter is null, and it is what
     * gets saved to the bundle.
     */
    private int[] mSelectionPositions;
    private boolean mPersonalizedAds = false;
    private FrameLayout mBannerContainer;
    private ArchiveAdapter.SortMode mSortMode;
    private boolean mSortReversed;
    /**
     * Mirrors the adapter's delete mode so it can be saved and read after the adapter is gone.
     */
    private boolean mDeleteMode = false;

    public interface ArchiveFragmentListener {
        void archiveFragmentItemSelected(MeasurementData measurementData);
        void archiveFragmentSelectionEmptyStatusChanged();
    }

    public ArchiveFragment() {
        // Required empty public constructor
    }

    public static ArchiveFragment newInstance(boolean personalizedAds) {
        ArchiveFragment fragment = new ArchiveFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PERSONALIZED_ADS, personalizedAds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.fragment_archive, container, false);
        Context context = getContext(); // should be available since just attached
        ArrayList<MeasurementData> measurements = null;
        if (context != null) {
            measurements = MeasurementDataJson.read(context);
        }
        // A failed read or a missing context falls back to an empty list, so the adapter always
        // gets a non-null list.
        if (measurements == null) {
            measurements = new ArrayList<>();
        }
        Bundle bundle = getArguments();
        // Saved state wins over the arguments; delete mode and selection come only from saved
        // state, so a fresh instance starts with neither.
        if (savedInstanceState != null) {
            mPersonalizedAds = savedInstanceState.getBoolean(ARG_PERSONALIZED_ADS, false);
            mDeleteMode = savedInstanceState.getBoolean(ARG_DELETE_MODE, false);
            mSelectionPositions = savedInstanceState.getIntArray(ARG_DELETE_SELECTION);
        }
        else if (bundle != null) {
            mPersonalizedAds = bundle.getBoolean(ARG_PERSONALIZED_ADS, false);
        }
        // Thumbnails live in a thumbnails folder under the app's private files directory; without
        // a context the path is an empty string.
        String path = context != null ? new File(context.getFilesDir().getAbsolutePath() + File.separator +
                "thumbnails").getAbsolutePath() : "";
        SharedPreferences preferences = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        mSortMode = PreferencesUtil.getArchiveSortPreference(context, preferences);
        mSortReversed = PreferencesUtil.getArchiveSortReversedPreference(context, preferences);
        mAdapter = new ArchiveAdapter(context, measurements,
                path, mSortMode, mSortReversed, mSelectionPositions);
        mAdapter.setListener(this);
        // Applied after construction, so a restored selection survives only when delete mode was
        // on; setDeleteMode(false) clears it.
        mAdapter.setDeleteMode(mDeleteMode);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.archive_recycler_view);
        recyclerView.setAdapter(mAdapter);
        // The column count is a resource integer, so it can differ by configuration.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.archive_columns)));
        recyclerView.setHasFixedSize(true);
        mBannerContainer = view.findViewById(R.id.archive_ad_container);
        mBannerContainer.post(() -> {
        });
    }

    @Override
    public void onPause() {
        // Snapshot taken here because onSaveInstanceState reads only these fields, and mAdapter is
        // null once onDestroyView has run.
        mDeleteMode = mAdapter.getDeleteMode();
        mSelectionPositions = mAdapter.getSelectionPositions();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putBoolean(ARG_PERSONALIZED_ADS, mPersonalizedAds);
        bundle.putBoolean(ARG_DELETE_MODE, mDeleteMode);
        bundle.putIntArray(ARG_DELETE_SELECTION, mSelectionPositions);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The adapter callbacks below call mListener directly, so a host without the interface is
        // rejected at attach time.
        if (context instanceof ArchiveFragmentListener) {
            mListener = (ArchiveFragmentListener) context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement ArchiveFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (mBannerContainer != null) {
            mBannerContainer = null;
        }
        // Dropped with the view; the next onCreateView builds a fresh adapter from newly read
        // data.
        mAdapter = null;
        super.onDestroyView();
    }

    public void setSortMode(ArchiveAdapter.SortMode mode, boolean reversed) {
        mSortMode = mode;
        mSortReversed = reversed;
        if (mAdapter != null) {
            mAdapter.sort(mode, reversed);
        }
    }

    public ArchiveAdapter.SortMode getSortMode() {
        return mSortMode;
    }

    public boolean getSortReversed() {
        return mSortReversed;
    }

    public void updateItemName(long id, String newName) {
        if (mAdapter != null) {
            mAdapter.updateName(id, newName);
        }
    }

    public void removeItem(long id) {
        if (mAdapter != null) {
            mAdapter.removeItem(id);
        }
    }

    public void setDeleteMode(boolean deleteMode) {
        // With no adapter the request is ignored and mDeleteMode is left unchanged.
        if (mAdapter != null) {
            mDeleteMode = deleteMode;
            mAdapter.setDeleteMode(deleteMode);
        }
    }

    public boolean getDeleteMode() {
        return mDeleteMode;
    }

    public ArrayList<MeasurementData> deleteSelected() {
        if (mAdapter != null) {
            // Matches the adapter, whose removeSelected also switches delete mode off.
            mDeleteMode = false;
            return mAdapter.removeSelected();
        }
        else {
            return new ArrayList<>();
        }
    }

    public ArrayList<MeasurementData> getMeasurements() {
        return mAdapter != null ? mAdapter.getMeasurements() : new ArrayList<>();
    }

    public boolean isSelectionEmpty() {
        if (mAdapter == null) {
            // Without an adapter, the answer comes from the snapshot taken in onPause or read from
            // saved state.
            return mSelectionPositions == null || mSelectionPositions.length == 0;
        }
        else {
            return mAdapter.isSelectionEmpty();
        }
    }

    @Override
    public void archiveAdapterItemSelected(MeasurementData measurementData) {
        // mListener is set in onAttach and cleared in onDetach; adapter events arrive while the
        // fragment is attached.
        mListener.archiveFragmentItemSelected(measurementData);
    }

    @Override
    public void archiveAdapterSelectionEmptyStatusChanged() {
        mListener.archiveFragmentSelectionEmptyStatusChanged();
    }
}
