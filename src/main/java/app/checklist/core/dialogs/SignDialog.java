package app.checklist.core.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.checklist.core.R;
import app.checklist.core.views.fields.sign.SignatureHost;
import app.resources.StringIds;
import app.tour.TabFragment;

import com.dravanex.checklist.custom_views.DrawingView;
import com.dravanex.checklist.data.helper.ISettable;

/**
 * The dialog in which a signature is drawn: the inspector's or the customer's signature of one
 * object. It opens with the signature drawn so far; save hands the drawing to the screen
 * (SignatureHost.saveSignature), which stores it through the row it was opened from
 * (SignatureEntry.getSignature returns this dialog's pad). Afterwards the screen's tabs are
 * redrawn, so the row shows the new signature.
 */
public class SignDialog extends DialogFragment {

    private static final String ARG_CUSTOMER = "customer";

    /** The dialog shown now; at most one sign dialog is open at a time. */
    private static SignDialog open;

    private ISettable settable;
    private boolean customer;
    private DrawingView pad;

    public static SignDialog newInstance(ISettable settable, boolean customer) {
        SignDialog dialog = new SignDialog();
        dialog.settable = settable;
        dialog.customer = customer;
        Bundle args = new Bundle();
        args.putBoolean(ARG_CUSTOMER, customer);
        dialog.setArguments(args);
        return dialog;
    }

    /** The pad of the sign dialog open for this object, or null when none is open for it. */
    public static DrawingView getOpenPad(ISettable settable) {
        SignDialog dialog = open;
        if (dialog == null || dialog.pad == null || dialog.settable == null || settable == null) {
            return null;
        }
        if (dialog.settable != settable && (dialog.settable.GetId() == null || !dialog.settable.GetId().equals(settable.GetId()))) {
            return null;
        }
        return dialog.pad;
    }

    public ISettable getSettable() {
        return settable;
    }

    public boolean isCustomer() {
        return customer;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            customer = getArguments().getBoolean(ARG_CUSTOMER, customer);
        }
        // Recreated without its object (the process was gone): there is nothing to sign.
        if (settable == null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sign, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(customer ? StringIds.kunde_unterschrift : StringIds.pruefer_unterschrift);
        pad = (DrawingView) view.findViewById(R.id.signature_pad);
        pad.setCustomerMode(customer);
        if (settable != null) {
            pad.loadSignature(settable);
        }
        open = this;

        view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pad.clearDrawing();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    /** Hands the drawing to the screen and closes the dialog. */
    public void save() {
        if (getActivity() instanceof SignatureHost) {
            ((SignatureHost) getActivity()).saveSignature();
        }
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        refreshTabs();
    }

    @Override
    public void onDestroyView() {
        if (open == this) {
            open = null;
        }
        super.onDestroyView();
    }

    private void refreshTabs() {
        if (getActivity() == null) {
            return;
        }
        for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TabFragment && ((TabFragment) fragment).getAdapter() != null) {
                ((TabFragment) fragment).getAdapter().notifyDataSetChanged();
            }
        }
    }
}
