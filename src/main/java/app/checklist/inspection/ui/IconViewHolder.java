/*
 * Binds a row that shows a label and the icon of an InspectionList or InspectionItem, and lets the
 * user pick a new icon. bind() first saves the item through the activity's database helper. It
 * then reads the item's "icon_res_name" value and shows the matching drawable, or a gray
 * placeholder with an add symbol. A click handler opens IconPickerDialog for the item, except for
 * lists that are templates but not user templates; those get no handler and, without an icon, show
 * an empty gray tile.
 */
package app.checklist.inspection.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.checklist.main.R;
import app.export.dialog.IconPickerDialog;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.view.ViewEffects;

public class IconViewHolder extends RecyclerView.ViewHolder {

	private ImageView icon;
	private final TextView label;

	public IconViewHolder(View itemView) {
		super(itemView);

		this.icon = (ImageView)itemView.findViewById(R.id.image);

		this.label = (TextView)itemView.findViewById(R.id.label);
	}

		/**
		 * Returns true in every case. Scale type, background, drawable and click listener are set
		 * on every path, because a recycled holder may still carry them from an earlier item.
		 */
		public boolean bind(final ISettable item, String label, final ChecklistActivity activity) {

			this.activity = activity;
			
			
			// The tag names the column the image shows; the same key is read from the item further
			// down.
			this.icon.setTag(R.id.tag_iviewable_columnname, "icon_res_name");
			this.label.setText(label);
			
			// icons of non-user templates cannot be changed
			boolean disableClick=false;
			
			if(item instanceof InspectionList){
				InspectionList list = (InspectionList)item;
				
				// Save failures are only logged, and binding goes on with the item as held in
				// memory.
				try { activity.getDatabaseHelper().saveSettable(list, false); } catch (Exception e) { e.printStackTrace(); }
				
				if (list.IsTemplate() && !list.IsUserTemplate()) {
					disableClick=true;
				}
			}
			
			
			if(item instanceof InspectionItem){

				try { activity.getDatabaseHelper().saveSettable((InspectionItem)item, true); } catch (Exception e) { e.printStackTrace(); }
			}
		
			// Only a String value counts as an icon name; null or any other type leaves iconname
			// null and leads to the placeholder.
			Object icon_res_name = item.Get("icon_res_name");
			String iconname=null;
			if(icon_res_name!=null && icon_res_name instanceof String){
			    try{
			    	iconname=(String)icon_res_name.toString();
			    }catch(Exception e){}
			}
					
			if (!StringUtils.isEmpty(iconname)) {
				
				try{
					// A resolved icon is shown centred inside on a transparent background; when
					// the lookup throws, the gray3 placeholder with ic_add is used instead.
					int resourceId = activity.getResources().getIdentifier(iconname, "drawable",
							activity.getPackageName());
				this.icon.setImageResource(resourceId);
				this.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				this.icon.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
				
				}catch(Exception e){
					e.printStackTrace();
					
					this.icon.setScaleType(ImageView.ScaleType.CENTER);
					this.icon.setBackgroundColor(activity.getResources().getColor(R.color.gray3));
					this.icon.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ic_add));
				}
			} else{
				this.icon.setScaleType(ImageView.ScaleType.CENTER);
				this.icon.setBackgroundColor(activity.getResources().getColor(R.color.gray3));
				this.icon.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ic_add));
			}			
			ViewEffects.applyEffect(this.icon);



			// The anonymous handler captures the final item and activity, so a tap opens the
			// picker for the item of this bind; read-only templates clear any handler left from an
			// earlier bind.
			if(disableClick!=true){
				icon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						IconPickerDialog dirPickerDlg = IconPickerDialog.newInstance(item);
						dirPickerDlg.show(((ChecklistActivity) activity).getSupportFragmentManager(), "dialog_icons");
					}
				});
			}else{
				icon.setOnClickListener(null);
				// For a read-only template without an icon, the ic_add drawable set above is
				// removed, leaving only the gray background.
				if (StringUtils.isEmpty(iconname)) {
					this.icon.setScaleType(ImageView.ScaleType.CENTER);
					this.icon.setBackgroundColor(activity.getResources().getColor(R.color.gray3));
					this.icon.setImageDrawable(null);
				}
			}
			return true;
		}
	private ChecklistActivity activity;
	
}
