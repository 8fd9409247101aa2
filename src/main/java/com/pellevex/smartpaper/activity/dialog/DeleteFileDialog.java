/*
 * Confirms deletion of one FileEntry. It shows the file name and, on OK, hands the entry's
 * underlying File to DeleteListener.onDeleteConfirmed before closing. setFile must be called
 * before the dialog is shown; without a listener, OK simply closes the dialog. Nothing is deleted
 * here, and Cancel or a touch outside closes the dialog without a callback.
 */
package com.pellevex.smartpaper.activity.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.storage.FileEntry;

import java.io.File;

public class DeleteFileDialog extends DialogFragment {

    private FileEntry file;
    private DeleteListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system, as after a rotation, it has neither file nor listener, and
        // closes without showing.
        if (file == null) {
            // Leaving dialog mode before dismissing keeps the fragment from treating the null
            // return as dialog content.
            setShowsDialog(false);
            dismiss();
            return null;
        }
        final View rootView = inflater.inflate(R.layout.filedelete_overlay, container);
        // The title feature is requested here because a window accepts requestFeature only before
        // its content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        TextView fileSrcName = (TextView) rootView.findViewById(R.id.fileNameDeleteText);
        fileSrcName.setText("File: " + file.name);

        rootView.findViewById(R.id.fileDeleteOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // Only the File is passed on, not the FileEntry, so the receiver gets just the
                    // path to act on.
                    listener.onDeleteConfirmed(file.file);
                }
                DeleteFileDialog.this.dismiss();
            }
        });
        rootView.findViewById(R.id.fileDeleteCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteFileDialog.this.dismiss();
            }
        });

        return rootView;
    }

    public void setListener(DeleteListener listener) {
        this.listener = listener;
    }


    /**
     * Receives the file whose deletion was confirmed
     */
    public interface DeleteListener {
        void onDeleteConfirmed(File file);
    }
    public void setFile(FileEntry file) {
        this.file = file;
    }

}
