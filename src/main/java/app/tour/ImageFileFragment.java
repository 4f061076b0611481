/*
 * Displays an attached image file, labels it with the attachment's MIME type from the database,
 * and opens it in an external viewer when tapped. onViewCreated records the file size, finds the
 * attachment by the UUID in the file name, sets the click handler and loads the image. onResume
 * reloads only when hasFileChanged sees a new size. The size map is static and shared by every
 * instance.
 */
package app.tour;

import app.checklist.core.R;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.helper.FileProviderHelper;
import com.dravanex.checklist.helper.ImageLoader;
import com.dravanex.checklist.helper.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

public class ImageFileFragment extends Fragment {

  public static ImageFileFragment newInstance(String fileName) {
    Bundle args = new Bundle();
    args.putString("filepath", fileName);

    ImageFileFragment fragment = new ImageFileFragment();
    fragment.setArguments(args);
    return fragment;
  }

  // Last seen size per file path, used to reload an image only when it changed
  private static final HashMap<String, Long> fileSizes = new HashMap<String, Long>();

  private static Logger logger;
  /**
   * Created on first use, then reused by all instances.
   */
  public static Logger getLogger() {
    if (logger == null) {
      logger = new Logger(ImageFileFragment.class);
    }

    return logger;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_image_file, container, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    
    // A failure in this block is logged rather than thrown, so it does not crash the resume.
    try {
      String filePath = getArguments().getString("filepath");
      ImageView image = (ImageView) getView().findViewById(R.id.image);

      File file = new File(filePath);
      if (hasFileChanged(file)) {
        ImageLoader.load(image, file, false, false);
      }
    } catch (Exception ex) {
      getLogger().info("Could not reload image: " + ex);
    }
  }

  /**
   * An unseen path is recorded and counts as changed; an equal length returns false; otherwise the
   * new length is stored and true returned, e.g. 1200 recorded and 1500 now stores 1500 and
   * returns true.
   */
  public boolean hasFileChanged(File file) {
    if (!fileSizes.containsKey(file.getPath())) {
      fileSizes.put(file.getPath(), file.length());
      return true;
    }

    Long size  = fileSizes.get(file.getPath());
    if (size.equals(file.length()))
      return false;

    fileSizes.put(file.getPath(), file.length());
    getLogger().info("Image has changed! " + file + " - FROM " + size + " to " + file.length());
    return true;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    String filePath = getArguments().getString("filepath");
    ImageView image = (ImageView)getView().findViewById(R.id.image);
    ImageView vIconVideo = (ImageView)getView().findViewById(R.id.video_overlay);
    vIconVideo.setVisibility(View.GONE);

    File file = new File(filePath);
    // Recording the size here keeps the onResume that follows view creation from loading the same
    // image again.
    hasFileChanged(file);

    TextView vTextView = (TextView)getView().findViewById(R.id.text);

    // The text between the last slash and the last dot is the attachment id, e.g.
    // "/files/<uuid>.jpg" gives "<uuid>"; UUID.fromString throws if it is not a UUID.
    String fileId = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));

    final UUID id = UUID.fromString(fileId);
    FileAttachment fileAttachment = ChecklistActivity.getAppContext().getDatabaseHelper().getFileAttachment(id);
    // Without a matching attachment the method stops here, before the click handler and the load
    // are set up.
    if (fileAttachment == null) return;
    vTextView.setText(fileAttachment.GetMimeType());
    final boolean isVideo = fileAttachment.GetMimeType().startsWith("video");
    final String mimeType = fileAttachment.GetMimeType();

    final Runnable openFile = new Runnable() {
      @Override
      public void run() {
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW);

          // A null URI is reported in a toast and no viewer is started.
          final Uri contentUri = FileProviderHelper.toUri(ChecklistActivity.getAppContext(), file, intent);

          if (contentUri == null) {
            Toast.makeText(ChecklistActivity.getAppContext(), "Cannot get URI! " + file, Toast.LENGTH_SHORT).show();
            return;
          }

          intent.setDataAndType(contentUri , mimeType);

          ChecklistActivity.getAppContext().startActivity(intent);
        }
        catch (Exception ex) {
          ex.printStackTrace();

          // Any failure launching the viewer, including no app for the type, is shown with the
          // exception text appended.
          Toast.makeText(ChecklistActivity.getAppContext(), ChecklistActivity.getAppContext().getResources().getString(StringIds.android_meldet) + " " + ex.toString(), Toast.LENGTH_LONG).show();
        }
      }
    };

    image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getLogger().info("Clicked: " + isVideo + " - " + filePath);
        openFile.run();
      }
    });

    ImageLoader.load(image, new File(filePath), true, false);
  }
}
