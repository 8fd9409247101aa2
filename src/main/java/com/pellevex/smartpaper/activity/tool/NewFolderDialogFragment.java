/*
 * Creates a new subfolder in a given directory from a name typed into a dialog and reports it to
 * an optional listener. Before showing it, the caller sets the directory and the listener. Commit
 * checks that the name is non-empty, passes FileUtils.isValidFileName and is not already taken. It
 * then makes the folder with mkdir, which creates just that one level inside the directory.
 */
package com.pellevex.smartpaper.activity.tool;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.storage.FileUtils;

import java.io.File;

public class NewFolderDialogFragment extends DialogFragment {
    public interface NewFolderListener {
        void onFolderCreated(File file);
    }

    private File directory;

    private NewFolderListener listener;

    public NewFolderDialogFragment setListener(NewFolderListener listener) {
        this.listener = listener;
        return this;
    }

    public NewFolderDialogFragment setDirectory(File directory) {
        this.directory = directory;
        return this;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);


        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.wb_widget_new_folder, container, false);
        root.findViewById(R.id.folderCommit).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String folderName = ((EditText)root.findViewById(R.id.folderName)).getText().toString();

                if (folderName.length() != 0) {
                    if (FileUtils.isValidFileName(folderName)) {
                        File file = new File(directory, folderName);

                        // An existing file or folder with that name leaves the dialog open with
                        // nothing done.
                        if (!file.exists()) {
                            // If mkdir fails there is no toast and no callback, but the dialog
                            // still closes.
                            boolean created = file.mkdir();

                            if (created) {
                                Toast.makeText(getActivity(), "Folder is created", Toast.LENGTH_SHORT).show();

                                if (listener != null) {
                                    listener.onFolderCreated(file);
                                }
                            }

                            dismiss();
                        }
                    }
                }
            }
        });

        root.findViewById(R.id.folderCancel).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return root;
    }
}
