/*
 * Dialog that asks the user to confirm deleting data and offers checkable options. The deleteAll
 * and isAudio arguments choose the title and which option string array is listed. mChecked keeps
 * one flag per option, all starting true, and the rows edit it. The delete button hands the array
 * to the host activity's listener, calling onConfirmDeleteAll or onConfirmDelete to match the
 * mode.
 */
package com.pribezo.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public class ConfirmDeleteFragment extends DialogFragment {
    private static final String DELETE_ALL = "delete_all";
    private static final String IS_AUDIO = "is_audio";
    private OnConfirmDeleteListener mListener;
    /**
     * Its length is 2 when deleting all and 1 otherwise. It must be at least the number of listed
     * options, because rows index it by position.
     */
    private boolean[] mChecked;
    private boolean mDeleteAll;
    private boolean mIsAudio;

    public static ConfirmDeleteFragment newInstance(boolean deleteAll, boolean isAudio) {
        ConfirmDeleteFragment fragment = new ConfirmDeleteFragment();
        Bundle args = new Bundle();
        args.putBoolean(DELETE_ALL, deleteAll);
        args.putBoolean(IS_AUDIO, isAudio);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDeleteAll = getArguments().getBoolean(DELETE_ALL, false);
            mIsAudio = getArguments().getBoolean(IS_AUDIO, false);
        }
        if (mDeleteAll) {
            mChecked = new boolean[2];
            mChecked[0] = true;
            mChecked[1] = true;
        } else {
            mChecked = new boolean[1];
            mChecked[0] = true;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Typeface tf = ResourcesCompat.getFont(getContext(), R.font.title_font);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView title = new TextView(getActivity());
        title.setTypeface(tf);
        title.setGravity(Gravity.START);
        title.setTextSize(20);
        title.setAlpha(1.0f);
        title.setTextColor(Color.WHITE);
        // 24 dp converted to pixels for this screen; at a density of 2.0 it becomes 48 px. The
        // bottom padding uses 8 dp instead.
        int left = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getActivity().getResources().getDisplayMetrics()));
        int top = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getActivity().getResources().getDisplayMetrics()));
        int right = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getActivity().getResources().getDisplayMetrics()));
        int bottom = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getActivity().getResources().getDisplayMetrics()));
        title.setPaddingRelative(left, top, right, bottom);
        String[] options;
        if (mDeleteAll) {
            title.setText(R.string.confirm_delete_all);
            options = getResources().getStringArray(R.array.delete_choices);
        } else {
            title.setText(R.string.confirm_delete);
            if (mIsAudio) {
                options = getResources().getStringArray(R.array.delete_choices_audio);
            } else {
                options = getResources().getStringArray(R.array.delete_choices_no_audio);
            }
        }
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // AlertDialog closes itself after this click. The listener receives the same
                // mChecked array that the rows edited. mListener is set in onAttach.
                if (mDeleteAll) {
                    mListener.onConfirmDeleteAll(mChecked);
                } else {
                    mListener.onConfirmDelete(mChecked);
                }
            }
        });
        builder.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        // Rows may be recycled, so each call restores the checked state from mChecked and rebinds
        // the click listener to the current position.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
                R.layout.delete_dialog_multichoice, R.id.choice_text, options) {
            public View getView(final int position, View convertView, ViewGroup parent) {
                View rowView = super.getView(position, convertView, parent);
                CheckedTextView checkbox = rowView.findViewById(R.id.choice_text);
                checkbox.setChecked(mChecked[position]);
                checkbox.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CheckedTextView checkbox = (CheckedTextView) v;
                                checkbox.setChecked(!checkbox.isChecked());
                                // The array, not the view, holds the choice. It therefore survives
                                // row recycling and is what the delete button reports.
                                mChecked[position] = checkbox.isChecked();
                            }
                        }
                );
                return rowView;
            }
        };
        // No item listener is passed, because clicks are handled by each row's checkbox listener.
        builder.setAdapter(adapter, null);
        builder.setCustomTitle(title);
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Otherwise the fragment fails when
        // attached rather than later on a click.
        if (context instanceof OnConfirmDeleteListener) {
            mListener = (OnConfirmDeleteListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnConfirmDeleteListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        mListener = null;
    }

    public interface OnConfirmDeleteListener {
        void onConfirmDelete(boolean[] choices);

        void onConfirmDeleteAll(boolean[] choices);
    }
}
