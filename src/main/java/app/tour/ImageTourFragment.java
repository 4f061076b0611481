/*
 * One page of an image tour shown inside a ViewPager. It displays an image, a title and HTML text
 * taken from resource ids in the fragment arguments, plus a button. When the start flag is set,
 * the button opens LoginRegisterActivity. Otherwise the button, like a tap anywhere on the page,
 * moves the pager forward one page with smooth scrolling.
 */
package app.tour;

import app.checklist.core.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.resources.StringIds;

import com.dravanex.checklist.activities.LoginRegisterActivity;
import com.dravanex.checklist.activities.base.ChecklistActivity;

public class ImageTourFragment extends Fragment {
    /**
     * The pager hosting this page, taken from newInstance or from the view container.
     */
    private ViewPager pager;

    /**
     * Resource ids and the flag go into the argument bundle, which survives recreation. The pager
     * cannot be stored there, so it goes into an instance field and is found again from the
     * container when the view is created.
     */
    public static ImageTourFragment newInstance(int imageID, int title, int text, boolean is_start_btn, ViewPager pagerView) {
        Bundle args = new Bundle();
        args.putInt("image", imageID);
        args.putInt("title", title);
        args.putInt("text", text);
        args.putBoolean("is_start_btn", is_start_btn);

        ImageTourFragment fragment = new ImageTourFragment();
        fragment.setArguments(args);
        fragment.pager = pagerView;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the container is not a ViewPager, any pager set by newInstance is kept. If neither
        // exists, the forward taps do nothing.
        if (container instanceof ViewPager) {
            pager = (ViewPager) container;
        }
        return inflater.inflate(R.layout.fragment_image_tour, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Requires the arguments set by newInstance. A missing key reads as 0 or false, and a text
        // resource id of 0 would make the lookup below throw.
        int imageResourceId = getArguments().getInt("image");
        int titleResourceId = getArguments().getInt("title");
        int textResourceId = getArguments().getInt("text");
        boolean isStartButton = getArguments().getBoolean("is_start_btn");
        ImageView imageView = (ImageView) getView().findViewById(R.id.image);
        TextView textView = (TextView) getView().findViewById(R.id.text);
        TextView titleView = (TextView) getView().findViewById(R.id.title);
        Button button = (Button) getView().findViewById(R.id.button);

        if (isStartButton) {
            button.setText(getResources().getString(StringIds.start_app));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the next screen from the activity tracked by ChecklistActivity rather
                    // than from this fragment's host.
                    Activity activity = ChecklistActivity.getCurrentActivity();
                    Intent newIntent = new Intent(activity, LoginRegisterActivity.class);
                    activity.startActivity(newIntent);
                }
            });
        } else {
            button.setText(getResources().getString(StringIds.weiter));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Advances one page with smooth scrolling. A null pager, or any exception from
                    // the pager, leaves the current page unchanged.
                    if (pager != null) {
                        try {
                            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                        } catch (Exception ex) {
                        }
                    }
                }
            });
        }
        imageView.setImageResource(imageResourceId);

        // The text resource is parsed as HTML, and LinkMovementMethod makes its links respond to
        // taps.
        textView.setText(Html.fromHtml(view.getContext().getResources().getString(textResourceId)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        titleView.setText(titleResourceId);

        // A tap anywhere else on the page advances the pager the same way the next button does.
        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager != null) {
                    try {
                        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }
}
