/*
 * Binds one defect row of a RecyclerView list and forwards taps on it. The constructor looks up
 * the row's child views once and registers the holder as the row's click listener. bind() stores
 * the row, activity, expansion tracker and listener in fields, then resets and fills the views.
 * Holders are recycled, so bind() first hides the badges and clears both texts, then shows only
 * what the current defect sets. onClick reads the fields bind() stored, so bind() must run before
 * the first tap; a tap hands the row's defect to the selection listener.
 */
package app.checklist.inspection.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.checklist.main.R;
import app.export.dialog.SelectionListener;
import app.adapter.ExpansionTracker;
import app.checklist.main.model.defect.DefectRow;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.view.ColorTinter;
import com.dravanex.checklist.helper.view.ViewEffects;

public class DefectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
	private final ImageView arrowIcon;
	private final TextView bodyView;
	private final TextView titleView;
	private final View indicatorView;
	private final ImageView completedIcon;
	private final ImageView reinspectionIcon;
	private final ImageView newBadge;
	private final ImageView icon;
	private final View separator;
	/**
	 * Kept in its own field, which hides RecyclerView.ViewHolder's itemView; bind() uses it for
	 * the fallback icon's context, the background colour and the touch effect.
	 */
	private final View itemView;

	public DefectViewHolder(View itemView) {
		super(itemView);

		// Store a reference to the item view and attach ourselves to Listen for clicks
		itemView.setOnClickListener(this);

		this.bodyView = (TextView)itemView.findViewById(R.id.text);
		this.titleView = (TextView)itemView.findViewById(R.id.title);
		this.arrowIcon = (ImageView)itemView.findViewById(R.id.arrow);
		this.separator = itemView.findViewById(R.id.separator);
		this.newBadge = (ImageView)itemView.findViewById(R.id.neu_badge);
		this.icon = (ImageView)itemView.findViewById(R.id.icon);
		
		this.reinspectionIcon = (ImageView)itemView.findViewById(R.id.reinspection_necessary);
		this.completedIcon = (ImageView)itemView.findViewById(R.id.completed);
		this.indicatorView = itemView.findViewById(R.id.indicator);
		
		this.itemView=itemView;
	}

		/**
		 * Returns true in every case. A row whose defect is null keeps the cleared texts, so both
		 * text views end up hidden further down.
		 */
		public boolean bind(ExpansionTracker expansionTracker, DefectRow row, ChecklistActivity activity, SelectionListener listener) {
			
			this.listener=listener;
			
			this.expansionTracker=expansionTracker;
			this.activity = activity;
			this.row = row;
			
			this.newBadge.setVisibility(View.GONE);
			this.reinspectionIcon.setVisibility(View.GONE);
			this.completedIcon.setVisibility(View.GONE);
			
			this.icon.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ic_menu_mangel));
			this.titleView.setText("");
			this.bodyView.setText("");
			
			if(row.getDefect()!=null){
				
				// Both label-value lookups go through the app-wide database helper, not the
				// activity passed in; the first value joins the title and the rest fill the body.
				String fieldInfo=row.getDefect().GetFirstLabelValueValue(ChecklistActivity.getAppContext().getDatabaseHelper());
				String metaInfo=row.getDefect().GetAllExceptFirstLabelValueValues(ChecklistActivity.getAppContext().getDatabaseHelper());
				
				// Title parts are joined with " - ": code "M1", title "Leak" and field value "Hall
				// 3" give "M1 - Leak - Hall 3".
				this.titleView.setText(StringUtils.join(" - ", new String[] {row.getDefect().GetCode(),row.getDefect().GetTitle(),fieldInfo}));
				this.bodyView.setText(metaInfo);
				
				String iconname = row.getDefect().GetIcon();
				if(!StringUtils.isEmpty(iconname)){
					try{
					// The icon name is resolved as a drawable in the app package; if the lookup or
					// setImageResource throws, the ic_cell_mangel drawable is used, as it is when
					// no name is set.
					int resourceId = activity.getResources().getIdentifier(iconname, "drawable",
							activity.getPackageName());
					this.icon.setImageResource(resourceId);
					}catch(Exception e){
						e.printStackTrace();
						this.icon.setImageDrawable(ContextCompat.getDrawable(this.itemView.getContext(), R.drawable.ic_cell_mangel));
						
					}
				} else{
					this.icon.setImageDrawable(ContextCompat.getDrawable(this.itemView.getContext(), R.drawable.ic_cell_mangel));
				}
				
					
				
				if (row.getDefect().IsCompleted()) {
					this.completedIcon.setVisibility(View.VISIBLE);
				}
	
				if (row.getDefect().IsReinspectionNecessary()) {
					this.reinspectionIcon.setVisibility(View.VISIBLE);
				}
			}
		
			this.icon.setVisibility(View.GONE);
			this.arrowIcon.setVisibility(View.GONE);
			this.titleView.setVisibility(View.VISIBLE);
			this.bodyView.setVisibility(View.VISIBLE);
			
			// Visibility follows the text set above, so an empty title or body takes no space in
			// the row.
			if(StringUtils.isEmpty(this.titleView.getText().toString())){
				this.titleView.setVisibility(View.GONE);
			}
			
			if(StringUtils.isEmpty(this.bodyView.getText().toString())){
				this.bodyView.setVisibility(View.GONE);
			}
			
			
			try{
				  
				// The cast holds only while the separator's parent is a LinearLayout; any
				// exception here is logged and the margin is left unchanged.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.separator.getLayoutParams();
				params.leftMargin =0;
				this.separator.setLayoutParams(params);
						
			}catch(Exception e){
				e.printStackTrace();
			}

			
			// INVISIBLE rather than GONE keeps the indicator's space in the layout.
			this.indicatorView.setVisibility(View.INVISIBLE);
			 itemView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
			 ViewEffects.applyEffect(itemView);

			// The arrow follows the row's expanded state, looked up by its key: ic_arrow_down when
			// expanded, ic_arrow_right otherwise.
			if(expansionTracker.isExpanded(row.getKey())){
				
			    arrowIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_down));
			} else {
				
				arrowIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_right));
			}
			
			// The tint runs after the drawable was chosen, so the resource icon and both fallbacks
			// all end up gray.
			ColorTinter.tint(icon, R.color.gray);
			
			return true;
		}

		private ChecklistActivity activity;
		private DefectRow row;
		private ExpansionTracker expansionTracker;
		private SelectionListener listener;
	
@Override
public void onClick(View v) {
	// Uses the row and listener from the latest bind(); rows without a defect ignore the tap.
	if(row.getDefect()!=null){
		listener.onSelected(row.getDefect());
	}
}
	
}
