/*
 * Creates a new, empty drawing file in a given folder from a name typed into a dialog. Before
 * showing it, the caller sets the directory, the listener and, optionally, the paper type, which
 * defaults to UNLIMITED. On commit, the name must be non-empty, pass FileUtils.isValidFileName and
 * not already exist once its extension is added. A blank DrawingCanvas with the chosen page limit
 * is then written to the file with DocumentSerializer, and the listener is told. If any check
 * fails, the dialog stays open and nothing is written.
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

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.DrawingCanvas;
import com.pellevex.smartpaper.storage.DocumentSerializer;
import com.pellevex.smartpaper.storage.FileUtils;
import com.torrolio.core.graphics.DrawingBoard;

import java.io.File;
import java.io.IOException;

public class NewFileDialogFragment extends DialogFragment {
    public interface NewFileListener {
        void onFileCreated(File file, DrawingBoard.PageLimit paperType);
    }

    private File directory;

    private NewFileListener listener;
    private DrawingBoard.PageLimit paperType = DrawingBoard.PageLimit.UNLIMITED;

    public NewFileDialogFragment setListener(NewFileListener listener) {
        this.listener = listener;
        return this;
    }

    public NewFileDialogFragment setDirectory(File directory) {
        this.directory = directory;
        return this;
    }

    /**
     * Must be called before commit to take effect, since the extension and the page limit are both
     * read at click time.
     */
    public void setPaperType(DrawingBoard.PageLimit limit){
        this.paperType = limit;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);


        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.wb_widget_new_file, container, false);
        root.findViewById(R.id.fileCommit).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileName = ((EditText)root.findViewById(R.id.fileName)).getText().toString();

                if (fileName.length() != 0) {
                    if (FileUtils.isValidFileName(fileName)) {

                        // Notebook paper gets ".den" and every other page limit gets ".dew", so
                        // "notes" on NOTEBOOK becomes notes.den.
                        String extension = paperType == DrawingBoard.PageLimit.NOTEBOOK ?".den" : ".dew";
                        File file = new File(directory, fileName + extension);

                        // If a file of that name already exists, nothing happens and the dialog
                        // stays open.
                        if (!file.exists()) {
                            try {
                                boolean created = file.createNewFile();

                                DrawingCanvas doc = new DrawingCanvas("new", null);

                                doc.pageLimit = paperType;
                                DocumentSerializer.saveDocument(file, doc , null);
                                // saveDocument prints its own errors; a failed save leaves the file empty.
                                if (file.length() == 0) throw new IOException("blank document not saved");

                                // The listener is told only when this call created the file; once
                                // the save has succeeded, the dialog closes either way.
                                if (created && listener != null) {
                                    listener.onFileCreated(file, paperType);
                                }

                                dismiss();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the partly written file is removed and the dialog
                                // stays open, so the user can try another name.
                                file.delete();
                            }
                        }
                    }
                }
            }
        });

        root.findViewById(R.id.fileCancel).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return root;
    }
}
