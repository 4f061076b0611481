package app.checklist.core.views.fields.sign;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.core.dialogs.SignDialog;
import app.items.Assignee;
import app.resources.StringIds;

import com.dravanex.checklist.custom_views.DrawingView;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.FileStorage;

import java.io.File;

/**
 * The row of one signature of an object: the inspector's (columns sign / sign_photo) or the
 * customer's (customer_sign / customer_sign_photo). It shows the drawn signature, else the
 * signature photo, else "no signature", and offers to draw it (sign dialog) or to take it as a
 * photo. Its buttons carry the entry as their tag and call the screen's showSignPopup /
 * showSignFilePicker (showCustomerSignPopup / showCustomerSignFilePicker for the customer)
 * through android:onClick.
 */
public class SignatureEntry implements Assignee {

    private final ISettable object;
    private final boolean customer;

    public SignatureEntry(ISettable object, boolean customer) {
        this.object = object;
        this.customer = customer;
    }

    /** The object that is signed. */
    public ISettable GetObject() {
        return object;
    }

    public boolean isCustomer() {
        return customer;
    }

    /** The pad of the sign dialog open for this object, holding the drawing to save; or null. */
    public DrawingView getSignature() {
        return SignDialog.getOpenPad(object);
    }

    /** The file the row shows: the drawn signature, else the photo; null when there is neither. */
    public File getShownFile() {
        File drawn = customer ? FileStorage.getCustomerSignFile(object) : FileStorage.getSignFile(object);
        if (drawn != null && drawn.exists()) {
            return drawn;
        }
        File photo = customer ? FileStorage.getCustomerSignPhotoFile(object) : FileStorage.getSignPhotoFile(object);
        if (photo != null && photo.exists()) {
            return photo;
        }
        return null;
    }

    @Override
    public int getLayoutId() {
        return customer ? R.layout.viewable_signature_customer : R.layout.viewable_signature;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new RecyclerView.ViewHolder(itemView) {
        };
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.label)).setText(customer ? StringIds.kunde_unterschrift : StringIds.pruefer_unterschrift);
        view.findViewById(R.id.sign_button).setTag(this);
        view.findViewById(R.id.photo_button).setTag(this);

        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView empty = (TextView) view.findViewById(R.id.no_signature);
        File file = getShownFile();
        Bitmap bitmap = file != null ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (file != null) {
            image.setImageBitmap(bitmap);
            image.setTag(file.getPath());
            image.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        } else {
            image.setImageDrawable(null);
            image.setTag(null);
            image.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }
    }
}
