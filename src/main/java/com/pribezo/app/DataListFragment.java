/*
 * List fragment that shows NoiseData rows passed in through its arguments and reports a tapped row
 * to its host activity. newInstance stores the list in the argument bundle, onCreate reads it back
 * into a CustomAdapter, and a click hands the row position and item to the host's
 * OnLocationSelectedListener, which onAttach requires.
 */
package com.pribezo.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.util.ArrayList;

public class DataListFragment extends ListFragment {

    private static final String KEY_NOISE_DATA = "noisedata";
    private OnLocationSelectedListener mListener;
    private CustomAdapter mCustomAdapter;

    public static DataListFragment newInstance(ArrayList<NoiseData> data) {
        DataListFragment fragment = new DataListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(KEY_NOISE_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<NoiseData> noiseData;
        Bundle args = getArguments();
        // Without arguments, as when created directly rather than through newInstance, the list
        // starts empty.
        if (args != null) {
            noiseData = args.getParcelableArrayList(KEY_NOISE_DATA);
        } else {
            noiseData = new ArrayList<>();
        }
        mCustomAdapter = new CustomAdapter(getActivity(), noiseData);
        setListAdapter(mCustomAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_data_list, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Relies on onAttach having stored the host; the item is the adapter's entry at the
        // clicked position.
        mListener.onLocationSelected(position, (NoiseData) mCustomAdapter.getItem(position));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnLocationSelectedListener) {
            mListener = (OnLocationSelectedListener) context;
        } else {
            // Fails at attach time if the host cannot receive selections, since clicks call it
            // with no null check.
            throw new RuntimeException(context.toString()
                    + " must implement OnLocationSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment stops pointing at the activity.
        mListener = null;
    }


    public interface OnLocationSelectedListener {
        void onLocationSelected(int position, NoiseData noiseData);
    }
}
