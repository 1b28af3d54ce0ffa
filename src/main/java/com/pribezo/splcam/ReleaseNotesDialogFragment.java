/*
 * Shows the release notes as HTML in a dialog whose window background is transparent, with a check
 * box tied to the hide-release-notes preference in "APP_PREFERENCES". Whenever the dialog is
 * dismissed, it stores the current version code and tells the host activity. The host must
 * implement ReleaseNotesDialogFragmentListener, or attaching throws.
 */
package com.pribezo.splcam;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/**
 * Dialog showing the release notes.
 * It includes a user choice for showing the notes in future.
 */
public class ReleaseNotesDialogFragment extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    private ReleaseNotesDialogFragmentListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment places this inflated layout inside the dialog made by onCreateDialog.
        return inflater.inflate(R.layout.dialog_fragment_release_notes, container);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Make the dialog window background transparent
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // With a transparent window background, only what the inflated layout draws is
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textView = view.findViewById(R.id.release_notes_dialog_text_view);

        // Set the check box state
        CheckBox checkBox = view.findViewById(R.id.release_notes_dialog_check_box);
        // The initial state is set before the listener is attached, so loading the stored value
        // does not write it back.
        checkBox.setChecked(PreferencesUtil.getHideReleaseNotesPreference(getContext(), getContext().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Context context = getContext();
                if (context != null) {
                    // Each toggle is saved at once; the context check covers a callback that
                    // arrives after detach.
                    PreferencesUtil.setHideReleaseNotesPreference(context, context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE), isChecked);
                }
            }
        });

        // Use HTML formatting for the text content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // Android N and later take the mode argument; older versions only have the
            // one-argument overload.
            textView.setText(Html.fromHtml(getString(R.string.release_notes), Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(getString(R.string.release_notes)));
        }

        // Set the click listener to the button
        view.findViewById(R.id.release_notes_dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReleaseNotesDialogFragment.this.dismiss();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here at attach time instead of
            // later at dismissal.
            mListener = (ReleaseNotesDialogFragmentListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new RuntimeException(context.toString() + " must implement ReleaseNotesDialogFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clear the listener to prevent references to e.g. activity if it is destroyed while the dialog is open
        mListener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Runs for the close button and for any other way the dialog is dismissed.
        super.onDismiss(dialogInterface);

        Context context = getContext();
        if (context != null) {
            // The version code is stored whatever the check box says.
            PreferencesUtil.updateVersionCode(context, context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE));
        }

        // Communicate the event forward
        if (mListener != null) {
            mListener.onReleaseNotesDialogDismissed();
        }
    }

    /**
     * The host activity implements this to hear when the dialog closes.
     */
    interface ReleaseNotesDialogFragmentListener {
        void onReleaseNotesDialogDismissed();
    }
}
