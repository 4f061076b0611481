/*
 * Binds one inspection row in a RecyclerView list and opens the inspection when it is tapped. The
 * constructor looks up the row's views and registers the holder as the row's click listener.
 * bind() stores the activity and the inspection that onClick later uses, then fills the title,
 * subtitle, status badges and thumbnail. Holders are recycled, so bind() sets each badge, the
 * checkbox and the background explicitly on every call. A tap before any bind finds no inspection
 * and shows an error toast instead.
 */
package app.checklist.inspection.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.checklist.main.R;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Contact;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.helper.DateFormatter;
import com.dravanex.checklist.helper.InspectionNavigator;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class InspectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {

	private Logger logger;
	/**
	 * Created on first use, so holders that never log never build a Logger.
	 */
	public Logger getLogger(){
		if(logger==null){
			this.logger=new Logger(InspectionViewHolder.class.getName());
		}
		return logger;
	}
	
	private TextView titleView;
	private TextView subtitleView;
	private ImageView completedIcon;
	private final ImageView reinspectionIcon;
	private final ImageView newBadge;
	private final ImageView thumbnail;
	private CheckBox checkBox;
	private final ImageView offlineIcon;
	private final ImageView uploadIcon;
	
	private View rootView;

	public InspectionViewHolder(View itemView) {
		super(itemView);

		// Store a reference to the item view and attach ourselves to Listen for clicks
		itemView.setOnClickListener(this);

		this.titleView = (TextView)itemView.findViewById(R.id.pruefung_label);
		this.subtitleView = (TextView)itemView.findViewById(R.id.pruefung_sublabel);
		this.completedIcon = (ImageView)itemView.findViewById(R.id.pruefung_abgeschlossen);
		this.reinspectionIcon = (ImageView)itemView.findViewById(R.id.pruefung_nachpruefung_erforderlich);
		this.newBadge = (ImageView)itemView.findViewById(R.id.pruefung_neu_badge);
		this.thumbnail = (ImageView)itemView.findViewById(R.id.pruefung_img);
		
		this.checkBox = (CheckBox)itemView.findViewById(R.id.pruefung_checkbox);
		
		this.offlineIcon = (ImageView)itemView.findViewById(R.id.pruefung_cloud_notonline);
		this.uploadIcon = (ImageView)itemView.findViewById(R.id.pruefung_cloud_upload);
		
		this.rootView=itemView;
	}

	/**
	 * Returns true in every case. The inspection's customer must be non-null, because its fields
	 * are read directly for the title.
	 */
	public boolean bind(Inspection pruefungCal, final ChecklistActivity activity) {

		this.activity = activity;
	
		this.pruefungCal=pruefungCal;

		// With a start date the title begins with the formatted date and " / ", as in "<date> /
		// Company, Branch"; without one it holds only the joined customer fields.
		String dt = "";
		if (this.pruefungCal.GetInspectionDateStart() != null) {
			dt=DateFormatter.format(this.pruefungCal.GetInspectionDateStart()) + " / ";
		}

		Contact addr = this.pruefungCal.GetCustomer();
		String title_text = StringUtils.join(", ",
				new String[] { addr.GetCompany(), addr.GetBranchOffice(), addr.GetDepartment(),
				addr.GetNameContactPerson() });

		String sub_title = title_text;
		
		sub_title=dt+sub_title;
		this.titleView.setText(sub_title);

		String name = this.pruefungCal.GetName();
		this.subtitleView.setText(name);
		if (StringUtils.isEmpty(this.subtitleView.getText().toString())) {
			this.subtitleView.setVisibility(View.GONE);
		} else {
			this.subtitleView.setVisibility(View.VISIBLE);
		}

		// Fallback: if the title text is empty but a name exists, the name moves up into the title
		// and the subtitle is hidden; if both are empty, both views are hidden.
		if (StringUtils.isEmpty(this.titleView.getText().toString())) {
			if (!StringUtils.isEmpty(this.subtitleView.getText().toString())) {
				this.titleView.setText(this.subtitleView.getText().toString());
				this.subtitleView.setVisibility(View.GONE);
				this.titleView.setVisibility(View.VISIBLE);
			} else {
				this.titleView.setVisibility(View.GONE);
			}
		} else {
			this.titleView.setVisibility(View.VISIBLE);
		}

		if (this.pruefungCal.IsCompleted()) {
			this.completedIcon.setVisibility(View.VISIBLE);
		} else {
			this.completedIcon.setVisibility(View.GONE);
		}
		
		rootView.setBackgroundColor(rootView.getContext().getResources().getColor(R.color.white));
		// Replaces any listener from an earlier bind with an empty one before setChecked(false)
		// runs, so unchecking a recycled row does not fire an old handler.
		this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});


		this.checkBox.setVisibility(View.GONE);
		this.checkBox.setChecked(false);
		
		if (this.pruefungCal.IsHighlighted()) {
			this.newBadge.setVisibility(View.VISIBLE);
		}else{
			this.newBadge.setVisibility(View.GONE);
		}
		
		// customer pictures first, contractor pictures as fallback
		ArrayList<File> atts=new ArrayList<File>();
		atts.addAll(AttachmentFiles.getAttachmentFiles(this.pruefungCal.GetCustomer()));
		
		// Contractor files are looked up only when the customer has none. The first file of the
		// non-empty list becomes the thumbnail, and fa_industry is shown when both lists are
		// empty.
		if(atts.size()<=0){
			atts.addAll(AttachmentFiles.getAttachmentFiles(this.pruefungCal.GetContractor()));
		}
		
		if(atts.size()>0){
			ImageLoader.load(this.thumbnail,atts.get(0),true,true);
			
		}else{
			this.thumbnail.setImageDrawable(ContextCompat.getDrawable(this.thumbnail.getContext(), R.drawable.fa_industry));
		}

		if (this.pruefungCal.IsReinspectionNecessary()) {
			this.reinspectionIcon.setVisibility(View.VISIBLE);
		} else {
			this.reinspectionIcon.setVisibility(View.GONE);
		}
		
		// Both cloud status icons are always hidden for these rows.
		this.offlineIcon.setVisibility(View.GONE);
		
		this.uploadIcon.setVisibility(View.GONE);
		
		return true;
	}

	private ChecklistActivity activity;
	private Inspection pruefungCal;
	


		@Override
		public void onClick(View v) {
			
			// pruefungCal is null only until the first bind(); such a tap logs and shows a toast
			// built from two string resources instead of opening anything.
			if(pruefungCal != null){
				InspectionNavigator.openInspection(activity, pruefungCal);
			}else{
				
				getLogger().info("onClick", "PruefungCal is NULL");
				Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.android_meldet) + " " +  v.getContext().getResources().getString(R.string.error) , Toast.LENGTH_SHORT).show();
			}
		}
	}
