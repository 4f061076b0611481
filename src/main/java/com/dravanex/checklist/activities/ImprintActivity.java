/*
 * Displays the imprint page in a LiveWebView and lets the overflow menu switch it to the contact
 * or terms-of-use page, or show library licenses in a dialog. onCreate calls loadImprintPage,
 * which sets the webView field that handleMenuItem and onBackPressed then use, so both rely on it
 * having run first. Back walks the web view's history before leaving the screen.
 */
package com.dravanex.checklist.activities;

import app.checklist.core.R;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.menu.OverflowMenuHost;
import app.resources.StringIds;
import app.checklist.core.settings.AppSettings;

import com.dravanex.checklist.activities.base.BaseLeftNavActivity;
import com.dravanex.checklist.custom_views.LiveWebView;

public class ImprintActivity extends BaseLeftNavActivity implements OverflowMenuHost {
    private LiveWebView webView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_impressum_webview;
    }

    @Override
    public String getPageTitleText() {
        return this.getResources().getString(StringIds.menu_verwaltung_impressum);
    }

    @Override
    public void handleMenuItem(MenuItem item) {
        // The base handler runs first, then the item id is checked against each case in turn. The
        // overflow case opens popup_imprint, whose entries come back here through
        // onOptionsItemSelected.
        super.handleMenuItem(item);
        if (item.getItemId() == R.id.overflow) {
            PopupMenu popup = new PopupMenu(this, findViewById(R.id.overflow));
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    onOptionsItemSelected(item);
                    return false;
                }
            });
            popup.getMenuInflater().inflate(R.menu.popup_imprint, popup.getMenu());
            popup.show();
            onPrepareOptionsMenu(popup.getMenu());
        }
        if (item.getItemId() == R.id.libraries) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(StringIds.impressum_library_licenses);

            TextView libraryList = new TextView(this);
            libraryList.setPadding(40, 20, 40, 0); // add some padding
            // The licenses string is HTML rendered by Html.fromHtml, and LinkMovementMethod makes
            // its links tappable inside the dialog.
            libraryList.setText(android.text.Html.fromHtml(getResources().getString(R.string.impressum_libraries_html)));
            libraryList.setMovementMethod(LinkMovementMethod.getInstance());
            dialog.setView(libraryList);

            dialog.setPositiveButton(android.R.string.ok, null);
            dialog.show();
        }

        if (item.getItemId() == R.id.contact) {
            String contactUrl = this.getResources().getString(StringIds.contact_url);
            // The contact and terms entries reuse the same web view, calling setupAndLoad and then
            // loadUrl with the same URL in place of the current page.
            webView.setupAndLoad(contactUrl);
            webView.loadUrl(contactUrl);
        }
        if (item.getItemId() == R.id.nutzungsbedingungen) {
            String contactUrl = this.getResources().getString(StringIds.nutzungsbedingungen_url);
            webView.setupAndLoad(contactUrl);
            webView.loadUrl(contactUrl);
        }
    }

    @Override
    public int getMenuResId() {
        return R.menu.menu_imprint;
    }

    @Override
    public int getNavMenuId() {
        return R.id.drawer_administration_imprint;
    }

    public void loadImprintPage() {
        // A URL passed as the intent's data takes priority. Otherwise the imprint URL from
        // resources is loaded.
        String imprintUrl = getIntent().getData() != null ? getIntent().getDataString() : this.getResources().getString(StringIds.imprint_url);

        webView = (LiveWebView) this.findViewById(R.id.webview);
        // When isHardwareLayerEnabled returns true, the view gets a software layer type; otherwise
        // the default layer type is kept.
        if (AppSettings.getInstance().isHardwareLayerEnabled())
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setupAndLoad(imprintUrl);

        webView.loadUrl(imprintUrl);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages opened in the web view and closes the activity only when
        // there is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadImprintPage();
    }

    @Override
    public boolean isArrowLogo() {
        return false;
    }
}
