/*
 * Base class for a field's popup menu on inspection screens. Subclasses supply the activity, the
 * field's EditText and description view, the item type, the can... flags and the editSections,
 * deleteField and editItems actions. showPopup inflates popup_feld, adds popup_feld_auswahl when
 * hasSelectionLists holds, lets updateMenu show or hide each entry from those flags, and routes
 * every click to onMenuItemClicked. onMenuItemClicked dispatches on the item id. Edit actions go
 * to the subclass. Text templates and QR and NFC scans put text into the EditText, and the two
 * editing entries bring up the soft keyboard.
 */
package app.checklist.inspection.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.checklist.main.R;
import app.export.dialog.SelectableItem;
import app.export.dialog.SelectionListener;
import app.checklist.main.dialog.template.ExpandMode;
import app.checklist.main.dialog.template.TextTemplateDialog;

import com.dravanex.checklist.activities.InspectionItem_Activity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.NfcHelper;
import com.dravanex.checklist.helper.QrScannerLauncher;
import com.dravanex.checklist.helper.StringUtils;

public abstract class InspectionMenuHelper {
	
	public int getEditTextId() {
		return R.layout.edittext;
	}
	
	public abstract ChecklistActivity getActivity();
	public abstract Class getItemType();
	public abstract EditText getEditText();
	public abstract TextView getDescriptionView();
	public abstract boolean isSection();
	public abstract boolean canInsertTemplate();
	public abstract boolean canEditFieldLabel();
	public abstract boolean canEditItems();
	public abstract boolean canEditDescription();
	public abstract boolean canEditSections();
	public abstract void editSections();
	public abstract void deleteField();
	public abstract void editItems();

	private Logger logger;
	/**
	 * Created lazily and named after the runtime subclass, so log lines show which concrete helper
	 * wrote them.
	 */
	public Logger getLogger(){
		if(logger==null){
			logger=new Logger(this.getClass().getName());
		}
		return logger;
	}
	
	/**
	 * Precondition: the menu must contain every id used here, because findItem returns null for an
	 * id the menu lacks.
	 */
	public void updateMenu(PopupMenu popupMenu){
		if(!canEditSections() ){
			popupMenu.getMenu().findItem(R.id.sektionen_bearbeiten).setEnabled(false).setVisible(false);
		}else{
			popupMenu.getMenu().findItem(R.id.sektionen_bearbeiten).setEnabled(true).setVisible(true);
		}

		if(!canEditDescription()){
			popupMenu.getMenu().findItem(R.id.sektion_beschreibung_bearbeiten).setEnabled(false).setVisible(false);
		}else{
			popupMenu.getMenu().findItem(R.id.sektion_beschreibung_bearbeiten).setEnabled(true).setVisible(true);
		}
		
		// Outside sections, feld_loeschen is hidden except for LabelValue fields, where it stays
		// enabled with a gray title span; sections always show it, and InspectionSection items get
		// the sektion_loeschen title.
		if(!isSection()){
			popupMenu.getMenu().findItem(R.id.feld_loeschen).setEnabled(false).setVisible(false);
			if(getItemType()!=null && getItemType().equals(LabelValue.class)){
				popupMenu.getMenu().findItem(R.id.feld_loeschen).setEnabled(true).setVisible(true);
				SpannableString s = new SpannableString(popupMenu.getMenu().findItem(R.id.feld_loeschen).getTitle().toString());
				s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
				popupMenu.getMenu().findItem(R.id.feld_loeschen).setTitle(s);
			}
		}else{
			popupMenu.getMenu().findItem(R.id.feld_loeschen).setEnabled(true).setVisible(true);
			if(getItemType()!=null && getItemType().equals(InspectionSection.class)){
				popupMenu.getMenu().findItem(R.id.feld_loeschen).setTitle(R.string.sektion_loeschen);
			}
		} 
		
		if(!canEditItems()){
			popupMenu.getMenu().findItem(R.id.pruefpunkte_bearbeiten).setEnabled(false).setVisible(false);
		}else{
			popupMenu.getMenu().findItem(R.id.pruefpunkte_bearbeiten).setEnabled(true).setVisible(true);
		}
		
		// canInsertTemplate governs three entries together: textvorlage_einfuegen, qrcode_scannen
		// and nfc_scannen.
		if(canEditFieldLabel()){
			popupMenu.getMenu().findItem(R.id.feldbezeichnung_bearbeiten).setEnabled(true).setVisible(true);
		}else{
			popupMenu.getMenu().findItem(R.id.feldbezeichnung_bearbeiten).setEnabled(false).setVisible(false);
		}
		
		if(canInsertTemplate()){
			popupMenu.getMenu().findItem(R.id.textvorlage_einfuegen).setEnabled(true).setVisible(true);
			popupMenu.getMenu().findItem(R.id.qrcode_scannen).setEnabled(true).setVisible(true);
			popupMenu.getMenu().findItem(R.id.nfc_scannen).setEnabled(true).setVisible(true);
		}else{
			popupMenu.getMenu().findItem(R.id.textvorlage_einfuegen).setEnabled(false).setVisible(false);
			popupMenu.getMenu().findItem(R.id.qrcode_scannen).setEnabled(false).setVisible(false);
			popupMenu.getMenu().findItem(R.id.nfc_scannen).setEnabled(false).setVisible(false);
		}
		
	}


	
	/**
	 * Each id has its own if rather than else-if; a MenuItem has a single id, so at most one
	 * branch runs.
	 */
	public void onMenuItemClicked(MenuItem item){

		getLogger().info("OnMenuItemClicked " + item);
		if (item.getItemId() == R.id.feld_loeschen) {
			deleteField();
		}
		if (item.getItemId() == R.id.sektionen_bearbeiten) {
			editSections();
		}
		if (item.getItemId() == R.id.pruefpunkte_bearbeiten) {
			editItems();
		}
		if (item.getItemId() == R.id.sektion_beschreibung_bearbeiten) {
			
			// toggleSoftInput switches the keyboard's state rather than forcing it open; focus
			// then moves to the description view.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				   imm.toggleSoftInput(0, 1);
				   getDescriptionView().requestFocus(); 
			}

		}

		// Takes the same steps as the description entry, including the focus on the description
		// view.
		if (item.getItemId() == R.id.feldbezeichnung_bearbeiten) {
			
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				   imm.toggleSoftInput(0, 1);
				   getDescriptionView().requestFocus(); 
			}
		}
		
		if (item.getItemId() == R.id.textvorlage_einfuegen) {

			getLogger().info("TextTemplate einfuegen selected!");
			int id=R.string.textvorlage_einfuegen;
			// The listener reads popupDialog only when a template is picked, which is after the
			// show call below has stored it. The chosen text goes in at the cursor while the
			// EditText has focus, and at its end otherwise.
			SelectionListener listener=new SelectionListener(){

				@Override
				public void onSelected(SelectableItem selectedItem) {
					
					String Text=((TextTemplate)selectedItem).GetText();
					if(getEditText().hasFocus()){
						int pos= getEditText().getSelectionStart();
						getEditText().getText().insert(pos, Text);
					}else{
						getEditText().getText().append(Text);
					}
					popupDialog.dismiss();
				}
				
			};
			
			String originalText=null;
			ExpandMode canExpand=null;
			// Sections pass a null text and a null ExpandMode. Other fields pass the description
			// text with EXPAND, or its hint when the text is empty; an empty description with hint
			// "Location" sends "Location".
			if(getDescriptionView()!=null && (getItemType()==null || !getItemType().equals(InspectionSection.class))){		
				originalText=getDescriptionView().getText().toString();
				if(StringUtils.isEmpty(originalText)){
					originalText=getDescriptionView().getHint().toString();
				}
				canExpand=ExpandMode.EXPAND;
			}
			
			
			getLogger().info("TextTemplate einfuegen selected! " + originalText + " - " + canExpand);
			popupDialog=TextTemplateDialog.show(getActivity(), id, listener,originalText,canExpand);
		}
		
		if (item.getItemId() == R.id.qrcode_scannen) {

			// Unlike the NFC branch, the QR result comes back through a forwarder object made for
			// this helper rather than through a lambda.
			QrScannerLauncher.startQrScan(getActivity(), MessageForwarder.create(this));
		}
		
		if (item.getItemId() == R.id.nfc_scannen) {

			// scanned text goes in at the cursor, or is appended if the field has no focus
			NfcHelper.startScan(getActivity(), text -> {
				// A null scan result leaves the field unchanged.
				if (text != null) {
					if (getEditText().hasFocus()) {
						int pos = getEditText().getSelectionStart();
						getEditText().getText().insert(pos, text);
					} else {
						getEditText().getText().append(text);
					}
				}
			});
		}
	}
	/**
	 * Puts a scanned code into the field: at the cursor, or appended when the field has no focus.
	 * A null code (scan cancelled) leaves the field unchanged. MessageForwarder calls it with the
	 * QR scan result.
	 */
	void insertScannedText(String text) {
		// getSelectionStart returns -1 when there is no selection, and Math.max clamps it to 0, so
		// insert never receives a negative offset.
		if (text == null || getEditText() == null) {
			return;
		}
		if (getEditText().hasFocus()) {
			int pos = getEditText().getSelectionStart();
			getEditText().getText().insert(Math.max(pos, 0), text);
		} else {
			getEditText().getText().append(text);
		}
	}

	/**
	 * Shows the field's popup (popup_feld) at its more button, with the entries this field
	 * allows; a selection field of an inspection object also gets its lists (popup_feld_auswahl).
	 */
	public PopupMenu showPopup(android.view.View anchor) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
		popupMenu.getMenuInflater().inflate(R.menu.popup_feld, popupMenu.getMenu());
		if (hasSelectionLists()) {
			popupMenu.getMenuInflater().inflate(R.menu.popup_feld_auswahl, popupMenu.getMenu());
		}
		updateMenu(popupMenu);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				onMenuItemClicked(menuItem);
				// Returning true marks every click as handled, whether or not any branch matched
				// its id.
				return true;
			}
		});
		popupMenu.show();
		return popupMenu;
	}

	/**
	 * Whether the popup offers the object's selection lists (manufacturer, type, operation): for
	 * text fields on the object screen, the only screen whose fields handle them.
	 */
	public boolean hasSelectionLists() {
		// Checks the runtime activity class and the exact item type; a null item type gives false.
		return getActivity() instanceof InspectionItem_Activity && String.class.equals(getItemType());
	}

	/**
	 * Written by the text-template branch and read by its listener to dismiss the dialog; only the
	 * most recently shown dialog is held.
	 */
	private androidx.appcompat.app.AlertDialog popupDialog=null;
}
