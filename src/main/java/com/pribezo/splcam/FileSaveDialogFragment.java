package com.pribezo.splcam;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/**
 * Dialog asking for the name to save a measurement with. The entry starts with the given title;
 * Save hands the entered name (without extension) to the listener, Cancel just closes.
 */
public class FileSaveDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_SAVE_AS = "arg_save_as";

    /**
     * Is null while the fragment is detached.
     */
    private FileSaveDialogFragmentListener mListener;

    /**
     * @param title  Name shown in the entry when the dialog opens.
     * @param saveAs True for an already saved measurement, where saving renames it.
     */
    public static FileSaveDialogFragment newInstance(String title, boolean saveAs) {
        FileSaveDialogFragment fragment = new FileSaveDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_SAVE_AS, saveAs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_save_entry, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        final EditText entry = view.findViewById(R.id.new_location_entry);
        Button saveButton = view.findViewById(R.id.new_location_save);
        // After recreation the entry restores the text the user had typed.
        if (savedInstanceState == null) {
            entry.setText(args.getString(ARG_TITLE));
        }
        if (args.getBoolean(ARG_SAVE_AS)) {
            saveButton.setText(R.string.rename_video_button);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSaveButtonPressed(entry.getText().toString());
                }
                dismiss();
            }
        });

        view.findViewById(R.id.new_location_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Attaching to any other context throws.
        if (context instanceof FileSaveDialogFragmentListener) {
            mListener = (FileSaveDialogFragmentListener) context;
        } else {
            throw new RuntimeException(context + " must implement FileSaveDialogFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    interface FileSaveDialogFragmentListener {
        void onSaveButtonPressed(String filename);
    }
}
