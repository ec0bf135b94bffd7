/*
 * Exercises the driver's employment history pages against the test server: the list tab inside the
 * driver profile, the edit screen opened from it, and the records left in the server's store. Each
 * test logs in as the approved driver, works the views with clicks and typed text, then checks the
 * started intents, toasts, dialogs and store rows. Every test that opens the edit screen goes
 * through editor, and fill types the fields every saved employer needs. The store starts with
 * "Prairie Haulers" at id 1, so a newly added employer is looked up at id 2.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class DriverEmploymentTest extends DriverTabTest {

    /**
     * Grants READ_EXTERNAL_STORAGE to the application before the edit screen is created, so the
     * screen already holds that permission when it starts.
     */
    static DriverEmploymentHistoryEditActivity editor(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return open(DriverEmploymentHistoryEditActivity.class, intent);
    }

    /**
     * Leaves zip, city and state to each test. The phone is typed in a formatted form that
     * Common.isValidMobile accepts, and chk_current marks a current employer, so no end date is
     * typed.
     */
    static void fill(Activity edit) {
        type(edit, R.id.text_empname, "Lakeside Freight");
        type(edit, R.id.text_add, "7 Dock St");
        type(edit, R.id.text_supervisior, "Lee Chief");
        type(edit, R.id.text_phone, "(555) 010-3000");
        type(edit, R.id.text_position, "Driver");
        type(edit, R.id.text_from, "02/2015");
        ((CheckBox) edit.findViewById(R.id.chk_current)).setChecked(true);
    }

    /** The stored employer is listed; deleting it removes it and reopens the tab. */
    @Test
    public void employerIsListedAndDeleted() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("Employment History");
        View row = row(page(profile, DriverEmploymentHistoryActivity.class), R.id.main_listview, 0);
        assertEquals("Prairie Haulers", ((TextView) row.findViewById(R.id.text_empname)).getText().toString());
        // Deleting asks for confirmation first. Only after confirm() does the profile start again
        // on the Employment History tab.
        row.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals("Employment History", nextStarted(profile).getStringExtra("position"));
        // find gives null once the record is gone from the store.
        assertNull(server.store.find("driverEmploymentHistory", 1));
    }

    /** The row's VOE report comes from the report base and opens in a PDF viewer. */
    @Test
    public void voeReportIsDownloaded() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("Employment History");
        row(page(profile, DriverEmploymentHistoryActivity.class), R.id.main_listview, 0).findViewById(R.id.btn_voe).performClick();
        Intent viewer = nextStarted(profile);
        // The report is handed to a viewer by MIME type, and the file it opens must already exist.
        assertEquals("application/pdf", viewer.getType());
        // The report is saved under BBH with the history id in its name: VOE1.pdf for id 1. Its
        // text carries "EmployeeHistoryId 1", which ties the download to the clicked row.
        File pdf = new File(Environment.getExternalStorageDirectory(), "BBH/VOE1.pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).contains("EmployeeHistoryId 1"));
    }

    /** A new employer with a picked VOE file is stored, and the file with it. */
    @Test
    public void newEmployerIsStoredWithItsVoeFile() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("Employment History");
        view(page(profile, DriverEmploymentHistoryActivity.class), R.id.btn_add_emp_history).performClick();
        DriverEmploymentHistoryEditActivity edit = editor(nextStarted(profile));
        // fill ticks chk_current, and the next line also ticks chk_contact. With both ticked, the
        // save below goes straight back to the profile. drugScreeningAnswerIsStored leaves
        // chk_contact unticked and gets the drug screening question instead.
        fill(edit);
        ((CheckBox) edit.findViewById(R.id.chk_contact)).setChecked(true);
        EditText zip = (EditText) edit.findViewById(R.id.text_zip);
        zip.setText("63101");
        // The city is looked up when the zip field loses focus, so the test calls the focus
        // listener itself. State is never typed, so the stored "MO" also comes from that lookup.
        zip.getOnFocusChangeListener().onFocusChange(zip, false);
        waitFor("the city", () -> "St. Louis".equals(((EditText) edit.findViewById(R.id.text_city)).getText().toString()));
        edit.findViewById(R.id.btnUpload).performClick();
        // The upload button only opens a chooser. The test then writes a small PDF into the cache
        // and returns it as the chooser's result with a file Uri.
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(edit).getAction());
        File voe = new File(context().getCacheDir(), "voe-lakeside.pdf");
        try (FileOutputStream out = new FileOutputStream(voe)) {
            out.write("%PDF-1.4 voe".getBytes());
        }
        edit.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(voe)));
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("Employment History", nextStarted(edit).getStringExtra("position"));
        assertEquals("Employment History Saved Successfully", ShadowToast.getTextOfLatestToast());
        // The new employer is stored at id 2, under DriverId 1, the driver logged in.
        JSONObject stored = server.store.find("driverEmploymentHistory", 2);
        assertEquals("MO", stored.getString("EmployerState"));
        assertEquals(1, stored.getInt("DriverId"));
        // The uploaded file is matched to the new employer by entity id 2 and entity type 6. Its
        // stored name is the picked file's name.
        JSONObject doc = server.store.first("documents", d -> d.optInt("EntityTypeId") == 6 && d.optInt("EntityId") == 2);
        assertEquals("voe-lakeside.pdf", doc.getString("UploadedFileName"));
        assertEquals(4, doc.getInt("DocumentTypeId"));
    }

    /** A current employer not to be contacted, with no drug letter, asks about drug screening first. */
    @Test
    public void drugScreeningAnswerIsStored() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Opening the editor directly with DriverEmploymentHistoryId 0 starts a new employer,
        // which is later stored at id 2.
        DriverEmploymentHistoryEditActivity edit = editor(new Intent(context(), DriverEmploymentHistoryEditActivity.class)
                .putExtra("DriverId", 1).putExtra("DriverEmploymentHistoryId", 0));
        fill(edit);
        // Zip, city and state are typed straight in, so this test does not wait for the zip
        // lookup.
        type(edit, R.id.text_zip, "63101");
        type(edit, R.id.text_city, "St. Louis");
        type(edit, R.id.text_state, "MO");
        Thread.sleep(300);
        idle();
        // chk_contact stays unticked, so saving shows a question naming the employer before
        // anything is stored.
        edit.findViewById(R.id.btnSave).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals("Did Lakeside Freight test you for drugs and alcohol under DOT rules?",
                ((TextView) question.findViewById(R.id.text_msg)).getText().toString());
        // Answering OK stores VerifyDrugScreening as true. The save then ends by starting the next
        // screen, which nextStarted takes.
        question.findViewById(R.id.btn_OK).performClick();
        nextStarted(edit);
        assertTrue(server.store.find("driverEmploymentHistory", 2).getBoolean("VerifyDrugScreening"));
    }

    /** Editing loads the employer and its VOE file, which opens as a PDF; the cleared end date is gone. */
    @Test
    public void employerIsEditedAndItsVoeOpened() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Gives the stored employer the end date 02/2019, so the edit screen loads an end date the
        // test can clear.
        server.store.update("driverEmploymentHistory", 1,
                new JSONObject().put("EmploymentEndMonth", "02").put("EmploymentEndYear", "2019"));
        DriverProfileActivity profile = profileAt("Employment History");
        row(page(profile, DriverEmploymentHistoryActivity.class), R.id.main_listview, 0).findViewById(R.id.btn_edit).performClick();
        DriverEmploymentHistoryEditActivity edit = editor(nextStarted(profile));
        TextView docName = (TextView) edit.findViewById(R.id.txt_doc_name);
        // The VOE name fills in after the record loads, so the test waits for it before reading
        // other fields.
        waitFor("the VOE name", () -> "voe-prairie.pdf".equals(docName.getText().toString()));
        assertEquals("Prairie Haulers", ((EditText) edit.findViewById(R.id.text_empname)).getText().toString());
        // Clicking the document name opens the stored file. The viewer's file holds "Prairie
        // Haulers", which shows it is this employer's VOE.
        docName.performClick();
        Intent viewer = nextStarted(edit);
        assertTrue(new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath())).contains("Prairie Haulers"));
        // The end month and year are shown joined as "02/2019".
        assertEquals("02/2019", ((EditText) edit.findViewById(R.id.text_to)).getText().toString());
        edit.findViewById(R.id.btnRemove).performClick();
        assertEquals("", ((EditText) edit.findViewById(R.id.text_to)).getText().toString());
        type(edit, R.id.text_position, "Lead driver");
        edit.findViewById(R.id.btnSave).performClick();
        Intent back = nextStarted(edit);
        JSONObject stored = server.store.find("driverEmploymentHistory", 1);
        assertEquals("Lead driver", stored.getString("PositionHeld"));
        // The start year was not edited and is still "2018" after the save. The cleared end date
        // is stored as null in both fields.
        assertEquals("2018", stored.getString("EmploymentStartYear"));
        assertTrue(stored.isNull("EmploymentEndMonth") && stored.isNull("EmploymentEndYear"));
        // The profile is reopened with the intent the save started. The list row then shows an
        // empty end date.
        View row = row(page(open(DriverProfileActivity.class, back), DriverEmploymentHistoryActivity.class), R.id.main_listview, 0);
        assertEquals("", ((TextView) row.findViewById(R.id.text_edate)).getText().toString());
    }

    /** An employer stored with a start month but no year can be saved again. */
    @Test
    public void employerWithoutStartYearIsSaved() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // Sets only the start year to JSON null; the start month stays. The test checks that such
        // a record loads and can be saved again.
        server.store.update("driverEmploymentHistory", 1, new JSONObject().put("EmploymentStartYear", JSONObject.NULL));
        DriverEmploymentHistoryEditActivity edit = editor(new Intent(context(), DriverEmploymentHistoryEditActivity.class)
                .putExtra("DriverId", 1).putExtra("DriverEmploymentHistoryId", 1));
        EditText from = (EditText) edit.findViewById(R.id.text_from);
        // text_from is empty until the record has loaded, so the test waits for it to fill before
        // editing.
        waitFor("the employer", () -> from.getText().length() > 0);
        type(edit, R.id.text_position, "Lead driver");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("Employment History", nextStarted(edit).getStringExtra("position"));
        assertEquals("Lead driver", server.store.find("driverEmploymentHistory", 1).getString("PositionHeld"));
    }
}
