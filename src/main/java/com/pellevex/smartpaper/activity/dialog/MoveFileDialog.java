/*
 * Asks which project a file should move to and what it should be called there. The project spinner
 * lists every folder in the drawing root with the file's current folder preselected, and the name
 * field starts as the file name without its extension. setFile, and normally setListener, must be
 * called before showing, since onCreateView reads both. OK hands the chosen project, the trimmed
 * name and the original extension to MoveListener.onMoveConfirmed and closes; Cancel or a touch
 * outside only closes. Nothing is moved by the dialog itself.
 */
package com.pellevex.smartpaper.activity.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.storage.FileEntry;
import com.pellevex.smartpaper.storage.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class MoveFileDialog extends DialogFragment {

    private FileEntry file;
    private MoveListener listener;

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
        final View rootView = inflater.inflate(R.layout.filemove_overlay, container);
        // This must happen before the window's content is set, because requestFeature is rejected
        // after that.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        TextView fileSrcName = (TextView) rootView.findViewById(R.id.fileNameMoveSrcText);
        fileSrcName.setText("File: " + file.name);

        // The parent folder of the file is its current project
        String[] path = file.file.getPath().split("" + File.separatorChar);
        String defSrc = "General";
        if(path.length > 1) {
            // The second-to-last path component is the folder that holds the file: for a path
            // ending in /P/plan.de this is P. A path with a single component keeps General.
            defSrc = path[path.length - 2];
        }

        ArrayList<String> names = new ArrayList<String>();
        File rootdir = FileUtils.getDrawingDirectory("root", getActivity(), ApplicationData.debugMode);
        File files[] = rootdir.listFiles();
        // Only directories advance pos, so defpos is the index of the matching name in names and
        // in the spinner. Without a match the first folder is preselected. listFiles guarantees no
        // order, so the list follows the file system.
        int pos = 0;
        int defpos = 0;
        for(File f: files) {
            if(f.isDirectory()) {
                names.add(f.getName());
                if(f.getName().equals(defSrc)) {
                    defpos = pos;
                }
                pos++;
            }
        }

        Spinner spinner = (Spinner) rootView.findViewById(R.id.moveProjectSpinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, names);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setSelection(defpos);

        TextView fileDstName = (TextView) rootView.findViewById(R.id.fileNameMoveText);
        // Strips one trailing .de, .dex, .dem, .dew or .den so the field shows the bare name. The
        // extension is also passed to the listener separately.
        fileDstName.setText(file.name.replaceAll("\\.(de|dex|dem|dew|den)$", ""));

        rootView.findViewById(R.id.fileMoveOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spinner srcspinner = (Spinner) rootView.findViewById(R.id.moveProjectSpinner);
                // If no folders were found the spinner has no selected item, and null is passed as
                // the destination project.
                String srcName = (String) srcspinner.getSelectedItem();
                EditText text = (EditText) rootView.findViewById(R.id.fileNameMoveText);
                String fname = text.getText().toString().trim();
                if(listener != null) {
                    listener.onMoveConfirmed(srcName, fname, file.extension);
                }
                MoveFileDialog.this.dismiss();
            }
        });
        rootView.findViewById(R.id.fileMoveCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoveFileDialog.this.dismiss();
            }
        });

        return rootView;
    }

    public void setListener(MoveListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the chosen project, the new file name and the file extension
     */
    public interface MoveListener {
        void onMoveConfirmed(String dstProject, String fileName, String extension);
    }

    public void setFile(FileEntry file) {
        this.file = file;
    }

}
