/*
 * Shows a drawer with two buttons that open the same UserConnectDialog: one to connect an account
 * and one to create an account. Whoever adds the fragment sets isCanvas before its view is
 * created. onCreateView turns that flag into the id of the fragment the dialog should target, and
 * both buttons pass the id and the flag along.
 */
package com.pellevex.smartpaper.activity.tool;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellevex.smartpaper.R;

public class NetworkDrawerFragment extends Fragment {
    /**
     * Changing this after the view exists changes the flag given to new dialogs, but not
     * targetFragmentId, which is chosen only in onCreateView.
     */
    public boolean isCanvas = true;
    private int targetFragmentId = R.id.drawing_network_fragment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // true picks the drawing network fragment, false the project drawer fragment.
        if (isCanvas) {
            targetFragmentId = R.id.drawing_network_fragment;
        }else {
            targetFragmentId = R.id.project_drawer_fragment;
        }

        Log.e("fragment","2131689661 2131689698 choose: "+targetFragmentId + " isCanvas: " + isCanvas);


        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.wb_network_connect_drawer, container, false);

        rootView.findViewById(R.id.networkConnect).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserConnectDialog dlg = new UserConnectDialog();
                dlg.targetFragmentId = targetFragmentId;
                dlg.isCanvas = isCanvas;
                // Both buttons show their dialog under the same "user_connect" tag.
                dlg.show(getFragmentManager(), "user_connect");
            }
        });

        rootView.findViewById(R.id.networkCreateAccount).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserConnectDialog dlg = new UserConnectDialog();
                // This is the same dialog as Connect; the only difference is the
                // setCreateAccount(true) call.
                dlg.setCreateAccount(true);
                dlg.targetFragmentId = targetFragmentId;
                dlg.isCanvas = isCanvas;

                dlg.show(getFragmentManager(), "user_connect");
            }
        });

        return rootView;
    }
}
