/*
 * Robolectric tests for the Document tab and the document edit screen. They cover listing a stored
 * PDF and opening it, choosing a type that controls the expiry field, attaching a file, and the
 * extra steps for a suspended driver. newDocument grants storage read permission and opens a blank
 * edit screen. chooseType selects a type by value once the type list has loaded. pick writes a
 * small file to the cache dir and hands it to the screen through onActivityResult. Saves are
 * checked through the return intent, toasts, and the documents and drivers rows in server.store.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DriverDocumentTest extends DriverTabTest {

    /**
     * Grants READ_EXTERNAL_STORAGE before the screen is created. DocumentId 0 opens the screen for
     * a new document.
     */
    static DriverDocumentEditActivity newDocument() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return open(DriverDocumentEditActivity.class, new Intent(context(), DriverDocumentEditActivity.class)
                .putExtra("DriverId", 1).putExtra("DocumentId", 0));
    }

    /**
     * Waits for the type list, selects by value through SpinAdapter, then idles so the selection's
     * effect on the expiry field has run before the caller checks it.
     */
    static void chooseType(Activity edit, int type) {
        Spinner spinner = (Spinner) edit.findViewById(R.id.doc_type);
        waitFor("the types", () -> spinner.getAdapter() != null);
        spinner.setSelection(((SpinAdapter) spinner.getAdapter()).getPositionbyVal(type));
        idle();
    }

    /**
     * The file holds a PDF header followed by its own name. It is delivered with request code 1
     * and RESULT_OK as the chooser's answer.
     */
    static void pick(DriverDocumentEditActivity edit, String name) throws Exception {
        File file = new File(context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("%PDF-1.4 " + name).getBytes());
        }
        edit.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The stored document is listed without edit or delete, and its PDF opens in a viewer. */
    @Test
    public void documentIsListedAndOpened() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("Document");
        View row = row(page(profile, DriverDocumentActivity.class), R.id.main_listview, 0);
        assertEquals("Medical Card", ((TextView) row.findViewById(R.id.text_type)).getText().toString());
        // A stored document row shows no delete button.
        assertEquals(View.GONE, row.findViewById(R.id.btn_delete).getVisibility());
        row.findViewById(R.id.text_name).performClick();
        Intent viewer = nextStarted(profile);
        assertEquals("application/pdf", viewer.getType());
        // Tapping the name starts a viewer intent of type application/pdf. It points at a local
        // file whose bytes contain the stored document's text.
        assertTrue(new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath())).contains("Medical examiner"));
    }

    /** The expiry follows the type; a CDL copy with its file and picked expiry is stored. */
    @Test
    public void newDocumentIsStoredWithItsFile() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("Document");
        view(page(profile, DriverDocumentActivity.class), R.id.btn_add_driver_document).performClick();
        Intent add = nextStarted(profile);
        assertEquals(0, add.getIntExtra("DocumentId", -1));
        DriverDocumentEditActivity edit = open(DriverDocumentEditActivity.class, add);
        EditText expiry = (EditText) edit.findViewById(R.id.text_exp_date);
        chooseType(edit, 9);
        Calendar year = Calendar.getInstance();
        year.add(Calendar.MONTH, 12);
        // Type 9 fills the expiry with today plus 12 months as MM/dd/yyyy. The expected value is
        // computed the same way here, so the check holds on any run day.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(year.getTime()), expiry.getText().toString());
        chooseType(edit, 13);
        // Type 13 hides the expiry field.
        assertEquals(View.GONE, expiry.getVisibility());
        chooseType(edit, 10);
        // Type 10 leaves the expiry empty for the user to fill in.
        assertEquals("", expiry.getText().toString());
        expiry.setText("12/31/2027");
        pick(edit, "cdl-copy.pdf");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("Document", nextStarted(edit).getStringExtra("position"));
        assertEquals("Document details Saved Successfully", ShadowToast.getTextOfLatestToast());
        // The approved driver already has stored documents, so the new one is expected at id 3.
        JSONObject stored = server.store.find("documents", 3);
        assertEquals(10, stored.getInt("DocumentTypeId"));
        assertEquals("2027-12-31T00:00:00", stored.getString("ExpiryDate"));
        assertEquals("cdl-copy.pdf", stored.getString("UploadedFileName"));
        // EntityId holds the driver id from the intent.
        assertEquals(1, stored.getInt("EntityId"));
    }

    /** A document needs a file. */
    @Test
    public void documentWithoutFileIsRefused() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverDocumentEditActivity edit = newDocument();
        chooseType(edit, 13);
        // Type 13 needs no expiry, so the missing file is the only thing the save can refuse on.
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("Please upload file", ShadowToast.getTextOfLatestToast());
    }

    /** A suspended driver whose documents and CDL are complete is offered review, and submitting is stored. */
    @Test
    public void suspendedDriverSubmitsForReview() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Sets both suspension flags directly in the login preferences. commit writes them
        // synchronously, before the screen reads them.
        loginPrefs().edit().putBoolean("IsSuspended", true).putBoolean("IsSuspendedByJob", true).commit();
        DriverDocumentEditActivity edit = newDocument();
        chooseType(edit, 13);
        pick(edit, "drug-test.pdf");
        edit.findViewById(R.id.btnSave).performClick();
        // The review question comes after the save has made its checks, so the test polls for a
        // dialog that has a message view.
        waitFor("the review question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.text_msg) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK).performClick();
        assertEquals("Document", nextStarted(edit).getStringExtra("position"));
        // Accepting returns to Document, and IsSubmittedForReview is written later, so the test
        // polls the driver row for it.
        waitFor("the review", () -> server.store.find("drivers", 1).optBoolean("IsSubmittedForReview"));
    }

    /** A suspended driver whose CDL is not complete is taken back to the documents after the save. */
    @Test
    public void suspendedDriverWithOpenTabsReturnsToDocuments() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        loginPrefs().edit().putBoolean("IsSuspended", true).putBoolean("IsSuspendedByJob", true).commit();
        // Deleting licence 1 leaves the approved driver without a licence, so CDL is incomplete.
        server.store.delete("driverLicenses", 1);
        DriverDocumentEditActivity edit = newDocument();
        chooseType(edit, 13);
        pick(edit, "drug-test.pdf");
        edit.findViewById(R.id.btnSave).performClick();
        // With no review question, the save goes straight back to the Document tab.
        assertEquals("Document", nextStarted(edit).getStringExtra("position"));
    }
}
