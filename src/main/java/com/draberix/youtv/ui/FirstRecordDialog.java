/*
 * Shows a title-less dialog with text from the "DESCRIPTION" argument that newInstance sets, plus
 * one positive button. Pressing the button calls the listener given to setListener, if there is
 * one, and then closes the dialog.
 */
package com.draberix.youtv.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draberix.youtv.R;

public class FirstRecordDialog extends DialogFragment implements View.OnClickListener {

    private TextView descriptionView;
    private Button positiveButton;

    private OnPositiveClickListener listener;

    /**
     * The text goes into the arguments bundle, not a field, so onCreateDialog can read it again
     * when the system recreates the fragment.
     */
    public static FirstRecordDialog newInstance(String text) {
        FirstRecordDialog dialog = new FirstRecordDialog();
        Bundle bundle = new Bundle();
        bundle.putString("DESCRIPTION", text);
        dialog.setArguments(bundle);
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_first_record, null);
        positiveButton = (Button) layout.findViewById(R.id.button_positive);
        descriptionView = (TextView) layout.findViewById(R.id.text_view_description);
        // The fragment handles its own clicks, and onClick only reacts to the button_positive id.
        positiveButton.setOnClickListener(this);
        String text = getArguments().getString("DESCRIPTION");
        descriptionView.setText(text);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }

    /**
     * The listener is a plain field and is not stored in the arguments. After a recreation it
     * stays null until it is set again, and the button then just dismisses.
     */
    public void setListener(OnPositiveClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_positive:
                // The listener runs before dismiss, and the dialog closes even when no listener is
                // set.
                if (listener != null) {
                    listener.onPositiveClick();
                }
                dismiss();
                break;
        }
    }

    public interface OnPositiveClickListener {
        void onPositiveClick();
    }
}
