/*
 * Shows a sound-level history graph. Each value passed to updatedB appears at once as the current
 * value and is also buffered. A handler tick every 250 ms averages the buffered values into one
 * history point and empties the buffer. Ticks run only between onResume and onPause, and onResume
 * wipes earlier points. updatedB may arrive before the view exists; the value is still buffered
 * then.
 */
package com.pribezo.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.util.ArrayList;

public class AudioFragment extends Fragment {
    private HistoryView mHistoryView;
    private Handler mHistoryHandler = new Handler();
    /**
     * Each run averages the buffer and then reposts itself. One post in onResume therefore keeps a
     * 250 ms cycle going until onPause removes it.
     */
    private Runnable mHistoryRunnable = new Runnable() {
        public void run() {
            updateHistory();
            mHistoryHandler.postDelayed(this, 250);
        }
    };
    /**
     * Holds the values received since the last tick. updatedB fills it and updateHistory empties
     * it.
     */
    private ArrayList<Float> mHistoryValues = new ArrayList<>();

    public AudioFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AudioFragment.
     */
    public static AudioFragment newInstance() {
        return new AudioFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_audio2, container, false);
        mHistoryView = view.findViewById(R.id.audio_fragment_history_view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Old points are cleared, so the graph starts over each time the fragment resumes.
        mHistoryView.clearMeasurements();
        mHistoryHandler.postDelayed(mHistoryRunnable, 250);
    }

    @Override
    public void onPause() {
        // Removing the callback stops the self-reposting loop, which would otherwise keep running
        // while paused.
        mHistoryHandler.removeCallbacks(mHistoryRunnable);
        super.onPause();
    }

    public void updatedB(float value) {
        mHistoryValues.add(value);
        if (mHistoryView != null) {
            mHistoryView.updateCurrentValue(value);
        }
    }

    private void updateHistory() {
        // If no value arrived in the last interval, no point is added, which avoids dividing by
        // zero. For example, readings 60, 62 and 64 in one interval add a single point of 62.
        if (mHistoryValues.isEmpty()) return;
        float average = 0;
        for (float value : mHistoryValues) {
            average += value;
        }
        average /= mHistoryValues.size();
        mHistoryValues.clear();
        mHistoryView.addMeasurement(average);
    }
}
