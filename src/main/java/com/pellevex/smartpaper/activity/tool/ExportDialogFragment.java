/*
 * Shows a dialog that collects export options for a drawing and hands them to a listener as one
 * ExportSettings object. Before showing it, the caller passes the document through setDocument and
 * the receiver through setListener. onCreateView then builds three share tabs and wires up the
 * commit and cancel buttons. On commit, the click handler fills in a file title, the region to
 * export, a scale and a share target, then calls the listener once. Commit does not dismiss the
 * dialog itself.
 */
package com.pellevex.smartpaper.activity.tool;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.DrawingCanvas;
import com.pellevex.smartpaper.storage.ExportSettings;
import com.torrolio.core.graphics.Bounds;
import com.torrolio.core.graphics.DrawingBoard;

public class ExportDialogFragment extends DialogFragment {
    public interface ExportListener {
        public void onExport(ExportSettings settings);
    }

    /**
     * Receives the settings on commit; while it is null, the commit button does nothing at all.
     */
    private ExportListener listener;

    private DrawingCanvas document;


    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    /**
     * Returns this so the call can be chained before show.
     */
    public ExportDialogFragment setDocument(DrawingCanvas document) {
        this.document = document;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system, as after a rotation, it has no document, and closes without showing.
        if (document == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);


        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.wb_widget_export_tool, container, false);

        final TabLayout fileType = (TabLayout)root.findViewById(R.id.export_tablayout);
        // Tabs are added in the order Email, Gallery, Network, so positions 0, 1 and 2 are what
        // the commit handler tests for the share target.
        TabLayout.Tab tab1 = fileType.newTab();
        tab1.setCustomView(createTabView("Email", R.drawable.ic_email_white_24dp));
        TabLayout.Tab tab2 = fileType.newTab();
        tab2.setCustomView(createTabView("Gallery", R.drawable.ic_insert_photo_white_24dp));
        TabLayout.Tab tab3 = fileType.newTab();
        tab3.setCustomView(createTabView("Network", R.drawable.ic_share_white_24dp));
        fileType.addTab(tab1);
        fileType.addTab(tab2);
        fileType.addTab(tab3);

        root.findViewById(R.id.exportCommit).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    ExportSettings settings = new ExportSettings();

                    TextView name = (TextView)root.findViewById(R.id.exportName);

                    // An empty name field falls back to a fixed title; otherwise ".png" is
                    // appended, so "sketch" becomes "sketch.png".
                    if (name.getText() != null && name.getText().length() > 0) {
                        settings.title = name.getText().toString() + ".png";
                    } else {
                        settings.title = "testing.png";
                    }

                    // The bounds are computed on every commit, though only the non-notebook branch
                    // reads them.
                    Bounds compressBounds = document.computeBounds(20);

                    if(document.pageLimit == DrawingBoard.PageLimit.NOTEBOOK){
                        // notebook paper is exported with fixed bounds
                        settings.centerX = 425;
                        settings.centerY = 550;
                        settings.width = 850;
                        settings.height = 1100;
                    }else{
                        // Each value of the computed bounds is rounded up to a whole number, so a
                        // centre x of 12.3 gives centerX 13.
                        settings.centerX = (int) Math.ceil(compressBounds.getMidpoint().x);
                        settings.centerY = (int) Math.ceil(compressBounds.getMidpoint().y);
                        settings.width = (int) Math.ceil(compressBounds.getWidth());
                        settings.height = (int) Math.ceil(compressBounds.getHeight());
                    }


                    // scaleFactor is a static value on DrawingCanvas; anything above 1.5 exports
                    // at double scale, so 1.6 gives 2 while exactly 1.5 gives 1.
                    if (DrawingCanvas.scaleFactor > 1.5) {
                        settings.scale = 2f;
                    } else {
                        settings.scale = 1f;
                    }

                    // Position 0 (Email) sets no target here, leaving shareTarget as the
                    // ExportSettings constructor left it.
                    if (fileType.getSelectedTabPosition()==1)
                        settings.shareTarget = ExportSettings.ShareTarget.GALLERY;
                    else if(fileType.getSelectedTabPosition()== 2)
                        settings.shareTarget = ExportSettings.ShareTarget.NETWORK;

                    listener.onExport(settings);
                }
            }
        });


        root.findViewById(R.id.exportCancel).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without calling the listener.
                dismiss();
            }
        });

        return root;
    }

    /**
     * Inflates the shared tab layout and fills in its label and icon. It uses getActivity, so it
     * only works while the fragment is attached.
     */
    public View createTabView(final String text, final int iconResId) {
        View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.tablayout_tabview, null);
        TextView tv = (TextView) tabView.findViewById(R.id.tablayout_text);
        tv.setText(text);
        ImageView img = (ImageView) tabView.findViewById(R.id.tablayout_image);
        img.setImageResource(iconResId);
        return tabView;
    }
}
