/*
 * Shows one image file in a DrawingView: newInstance stores the path under "filepath", and
 * onViewCreated reads it back and passes it to the view's loadImage.
 */
package app.tour;

import app.checklist.core.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;


import com.dravanex.checklist.custom_views.DrawingView;

public class ImageDrawableFragment extends Fragment {

  /**
   * Use this factory, since onViewCreated reads the "filepath" argument and getArguments is null
   * when no arguments were set.
   */
  public static ImageDrawableFragment newInstance(String fileName) {
    Bundle args = new Bundle();
    args.putString("filepath", fileName);

    ImageDrawableFragment fragment = new ImageDrawableFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_image_file_drawable, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    String filePath = getArguments().getString("filepath");

    DrawingView image = (DrawingView)getView().findViewById(R.id.image);

    image.loadImage(filePath);
  }
}
