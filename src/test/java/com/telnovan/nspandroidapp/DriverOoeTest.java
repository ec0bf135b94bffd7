/*
 * Robolectric tests of the driver profile's Owner Operator Equipment tab, covering its equipment
 * list, the equipment edit screen, equipment documents and their removal, with results checked
 * against the test server's store. Each test seeds rows through server.store, opens either the
 * profile at the tab or a screen directly from an intent with extras, and clicks views. It then
 * follows the intent the screen starts next, opening the following screen from it or asserting on
 * its extras. The tests read the seeded truck as driverEquipments row 1, and both the edit and
 * document screens receive that id as DriverEquipmentId. The seeded truck must be in the store
 * before the page opens so that the list loads it.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class DriverOoeTest extends DriverTabTest {

    /**
     * Sets up an approved driver whose DriverType is the owner-operator value, then opens the
     * profile at the equipment tab. commit() writes synchronously, so the preference is already
     * stored when the profile is created.
     */
    static DriverProfileActivity ownerOperatorProfile() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        loginPrefs().edit().putString("DriverType", "Owner Operator W/ Authority").commit();
        return profileAt("Owner Operator Equipment");
    }

    /**
     * Adds one truck for driver 1; later asserts and extras refer to it as equipment id 1, so it
     * must be the table's first row. The optional documents row points at it through EntityTypeId
     * 8 and EntityId 1, and the tests find equipment documents by EntityTypeId 8.
     */
    static void seedTruck(boolean withDocument) throws Exception {
        server.store.insert("driverEquipments", new JSONObject().put("DriverId", 1).put("EquipmentTypeId", 1)
                .put("EquipmentDescription", "2019 Kenworth T680"));
        if (withDocument) {
            server.store.insert("documents", new JSONObject().put("DriverId", 1).put("EntityTypeId", 8).put("EntityId", 1)
                    .put("DocumentTypeId", 12).put("DisplayName", "insurance.png").put("DocumentName", "insurance.png")
                    .put("CreatedDate", "2026-01-05T00:00:00").put("UploadedFileName", "insurance.png").put("Data", "aW5zdXJhbmNl"));
        }
    }

    /**
     * The spinner's adapter is filled asynchronously, so this waits for it first. getPositionbyVal
     * turns a value into an index, so select(spinner, 2) picks the row whose value is 2, not the
     * third row.
     */
    static void select(Spinner spinner, int value) {
        waitFor("the list", () -> spinner.getAdapter() != null);
        spinner.setSelection(((SpinAdapter) spinner.getAdapter()).getPositionbyVal(value));
    }

    /** An empty list says so; a new truck is stored for the driver. */
    @Test
    public void newEquipmentIsStored() throws Exception {
        DriverProfileActivity profile = ownerOperatorProfile();
        DriverOOEActivity page = page(profile, DriverOOEActivity.class);
        // text_record becoming visible means the load finished and found no rows.
        waitFor("the empty list", () -> view(page, R.id.text_record).getVisibility() == View.VISIBLE);
        view(page, R.id.btn_add_address).performClick();
        // The add button starts the edit screen from the profile activity, so the started intent
        // is taken from the profile and used to build the screen.
        DriverOOEEditActivity edit = open(DriverOOEEditActivity.class, nextStarted(profile));
        select((Spinner) edit.findViewById(R.id.equip_type), 2);
        type(edit, R.id.text_description, "53 ft dry van trailer");
        edit.findViewById(R.id.btnSave).performClick();
        // Saving returns to the profile, and the "position" extra reopens it at the equipment tab.
        assertEquals("Owner Operator Equipment", nextStarted(edit).getStringExtra("position"));
        // With the store empty beforehand, the new truck gets id 1; its EquipmentTypeId must match
        // the value selected above.
        JSONObject stored = server.store.find("driverEquipments", 1);
        assertEquals(2, stored.getInt("EquipmentTypeId"));
        assertEquals(1, stored.getInt("DriverId"));
    }

    /** A listed truck opens for edit, and a document with its file is stored on it. */
    @Test
    public void equipmentDocumentIsUploaded() throws Exception {
        seedTruck(false);
        DriverProfileActivity profile = ownerOperatorProfile();
        // row() inflates row 0 through the adapter without attaching it to the list, and clicks on
        // its views still run the adapter's handlers.
        View row = row(page(profile, DriverOOEActivity.class), R.id.main_listview, 0);
        assertEquals("2019 Kenworth T680", ((TextView) row.findViewById(R.id.text_desc)).getText().toString());
        row.findViewById(R.id.btn_edit).performClick();
        DriverOOEEditActivity edit = open(DriverOOEEditActivity.class, nextStarted(profile));
        // The document section becomes visible only after the truck has loaded, so clicking add
        // earlier could find nothing to attach to.
        waitFor("the truck", () -> edit.findViewById(R.id.lyt_document).getVisibility() == View.VISIBLE);
        edit.findViewById(R.id.btn_add_document).performClick();
        // The read permission is granted before the document screen is created, as that screen
        // reads the picked file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DriverOOEDocumentActivity document = open(DriverOOEDocumentActivity.class, nextStarted(edit));
        select((Spinner) document.findViewById(R.id.doc_type), 11);
        File file = new File(context().getCacheDir(), "registration.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4 registration".getBytes());
        }
        // Request code 1 with a file Uri takes the place of the file picker's answer; the file
        // must already exist because the screen reads its bytes.
        document.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        document.findViewById(R.id.btnSave).performClick();
        // After the save the document screen goes back to the edit screen for the same truck.
        assertEquals(1, nextStarted(document).getIntExtra("DriverEquipmentId", 0));
        assertEquals("Document Details Saved Successfully", ShadowToast.getTextOfLatestToast());
        // The only equipment document in the store must be tied to truck 1 and carry the selected
        // type 11 and the picked file's name.
        JSONObject stored = server.store.first("documents", d -> d.optInt("EntityTypeId") == 8);
        assertEquals(1, stored.getInt("EntityId"));
        assertEquals(11, stored.getInt("DocumentTypeId"));
        assertEquals("registration.pdf", stored.getString("UploadedFileName"));
    }

    /** The truck's document opens as an image, and deleting it removes it. */
    @Test
    public void equipmentDocumentIsViewedAndDeleted() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        seedTruck(true);
        // Opening the edit screen straight from an intent skips the profile, so no driver-type
        // preference is needed here.
        DriverOOEEditActivity edit = open(DriverOOEEditActivity.class, new Intent(context(), DriverOOEEditActivity.class)
                .putExtra("DriverId", 1).putExtra("DriverEquipmentId", 1));
        ListView documents = (ListView) edit.findViewById(R.id.document_listview);
        // Exactly one row means the seeded document has loaded.
        waitFor("the document", () -> documents.getAdapter() != null && documents.getAdapter().getCount() == 1);
        View row = documents.getAdapter().getView(0, null, documents);
        row.findViewById(R.id.text_name).performClick();
        waitFor("the picture", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.img_view) != null);
        // The image dialog is closed first because confirm() clicks OK on the latest dialog, which
        // must be the delete confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        row.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals(1, nextStarted(edit).getIntExtra("DriverEquipmentId", 0));
        // The document is gone while the truck stays, so deleting a document does not remove its
        // equipment.
        assertNull(server.store.first("documents", d -> d.optInt("EntityTypeId") == 8));
        assertNotNull(server.store.find("driverEquipments", 1));
    }

    /** Deleting a truck removes it. */
    @Test
    public void equipmentIsDeleted() throws Exception {
        seedTruck(false);
        DriverProfileActivity profile = ownerOperatorProfile();
        row(page(profile, DriverOOEActivity.class), R.id.main_listview, 0).findViewById(R.id.btn_delete).performClick();
        confirm();
        // After a delete the profile is reopened at the equipment tab.
        assertEquals("Owner Operator Equipment", nextStarted(profile).getStringExtra("position"));
        assertNull(server.store.find("driverEquipments", 1));
    }

    /** The document screen shows the stored file's name, which opens the picture. */
    @Test
    public void storedEquipmentFileIsOpened() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        seedTruck(true);
        DriverOOEDocumentActivity document = open(DriverOOEDocumentActivity.class, new Intent(context(), DriverOOEDocumentActivity.class)
                .putExtra("DriverId", 1).putExtra("DocumentId", 3).putExtra("DriverEquipmentId", 1));
        TextView name = (TextView) document.findViewById(R.id.text_documentname);
        // The file name appears once the stored document record has loaded.
        waitFor("the file name", () -> "insurance.png".equals(name.getText().toString()));
        name.performClick();
        waitFor("the picture", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.img_view) != null);
    }
}
