/*
 * Shows a start-up tutorial dialog: five images in a swipeable pager with a dot indicator and a
 * close button. onResume sizes the window to wrap its content.
 */
package com.pellevex.smartpaper.activity.tool;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.view.ImagePagerAdapter;

import me.relex.circleindicator.CircleIndicator;

public class TutorialStartDialogFragment extends DialogFragment {
    private boolean cancelable = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wb_widget_tutorial_start, container);

        getDialog().setCanceledOnTouchOutside(true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImagePagerAdapter adapterView = new ImagePagerAdapter(getActivity());
        // The order of this array is the order in which the pager and the indicator show the
        // pages.
        adapterView.imageResIds = new int[] { R.drawable.pg1_start, R.drawable.pg2_modes, R.drawable.pg3_practice, R.drawable.pg4_network, R.drawable.pg5_network2};

        ViewPager pager = (ViewPager) view.findViewById(R.id.tutorial_pager);
        CircleIndicator indicator = (CircleIndicator) view.findViewById(R.id.tutorial_indicator);
        pager.setAdapter(adapterView);
        // The indicator is bound only after the pager has its adapter, so it can see all five
        // pages.
        indicator.setViewPager(pager);

        view.findViewById(R.id.tut_start_close).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }


    @Override
    public void onResume() {

        // Here the size is set before super.onResume, and the window wraps the pager's content
        // instead of filling the screen as the help dialog's does.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();

    }
}
