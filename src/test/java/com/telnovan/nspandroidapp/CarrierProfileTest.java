/*
 * Robolectric tests of the carrier profile screen against the stub server. They cover which tabs
 * an approved or unapproved carrier sees, what the General tab loads, and what a save, a logo pick
 * or an approval request writes to server.store. Each test logs in, opens CarrierProfileActivity
 * and waits through generalTab until the asynchronously loaded details fill the form. It then
 * edits views and checks toasts, dialogs and stored records. The nested Gallery provider answers
 * the image lookup made after a pick, pointing it at a file the test wrote.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

public class CarrierProfileTest extends AppTest {

    /** The gallery app's side of a pick: a picture's Uri whose data column is a file the test made. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets it before the pick
         * so query can return it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query, whatever its Uri or projection, returns one row whose only column is
            // DATA holding path, so any reader of the DATA column for a picked Uri gets the test's
            // file.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Returns the first attached fragment of the given class; the pager must already have created
     * that tab, otherwise the AssertionError names the missing tab.
     */
    static <T extends Fragment> T tab(CarrierProfileActivity profile, Class<T> type) {
        for (Fragment f : profile.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " tab");
    }

    static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /** The General tab once the carrier's stored details are on it. */
    static View generalTab(CarrierProfileActivity profile, String name) {
        View form = tab(profile, ClientGeneralDetails.class).getView();
        // The name shows the carrier record has arrived, and six rows in linearLayoutForm show the
        // operation checkbox list is built, so tests reading rows by index see the full list.
        waitFor("the details", () -> text(form, R.id.text_carr_name).equals(name)
                && ((ViewGroup) form.findViewById(R.id.linearLayoutForm)).getChildCount() == 6);
        return form;
    }

    static int selected(View form, int spinner) {
        Object item = ((Spinner) form.findViewById(spinner)).getSelectedItem();
        // -1 when the spinner has no selection yet, which keeps waitFor polling; otherwise the
        // SpinnerItem's value, not its position.
        return item == null ? -1 : ((SpinnerItem) item).getVal();
    }

    static CheckBox operation(View form, int row) {
        // row is the child index inside linearLayoutForm; each row's checkbox is looked up by the
        // chk_dist_list id.
        return (CheckBox) ((ViewGroup) form.findViewById(R.id.linearLayoutForm)).getChildAt(row).findViewById(R.id.chk_dist_list);
    }

    @Test
    public void approvedCarrierSwitchesToThePaymentProfileTab() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        CarrierProfileActivity profile = open(CarrierProfileActivity.class);
        ViewPager pager = (ViewPager) profile.findViewById(R.id.viewpager);
        // An approved carrier gets two pages, General at position 0 and Payment Profile at 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("General", pager.getAdapter().getPageTitle(0));
        pager.setCurrentItem(1);
        // Idling after the page change lets the pager create the second fragment, so tab() can
        // find it.
        idle();
        assertEquals("Payment Profile", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        tab(profile, ClientPaymentProfile.class);
    }

    @Test
    public void beforeTheFirstApprovalOnlyGeneralIsShown() throws Exception {
        // loggedInAs stores no Approved flag, so this carrier is treated as not yet approved.
        loggedInAs("newcarrier@example.com", "Carrier#2026");
        CarrierProfileActivity profile = open(CarrierProfileActivity.class);
        ViewPager pager = (ViewPager) profile.findViewById(R.id.viewpager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("General", pager.getAdapter().getPageTitle(0));
    }

    @Test
    public void generalDetailsShowTheStoredCarrier() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        View form = generalTab(open(CarrierProfileActivity.class), "Acme Freight");
        // The spinners are checked after their own wait, since generalTab only waits for the name
        // and the operation rows; 1 is the stored value in each.
        waitFor("the stored description and method", () -> selected(form, R.id.description) == 1
                && selected(form, R.id.commMethod) == 1);
        assertEquals("MC-100200", text(form, R.id.text_motor_no));
        assertEquals("Springfield", text(form, R.id.text_bill_city));
        assertEquals("Flatbed", text(((ViewGroup) form.findViewById(R.id.linearLayoutForm)).getChildAt(2), R.id.txt_dist_Name));
        // Row 0 is an operation the carrier already has and row 1 one it does not, matching the
        // checkbox states loaded from the server.
        assertEquals(true, operation(form, 0).isChecked());
        assertEquals(false, operation(form, 1).isChecked());
        assertEquals(View.GONE, form.findViewById(R.id.text_discount).getVisibility());
    }

    @Test
    public void zipFillsCityAndState() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        View form = generalTab(open(CarrierProfileActivity.class), "Acme Freight");
        EditText zip = (EditText) form.findViewById(R.id.text_loc_zip);
        // Focus is taken off the zip field after typing, the way a user leaves it, before waiting
        // for the looked-up city and state.
        zip.requestFocus();
        zip.setText("46201");
        form.findViewById(R.id.text_first_name).requestFocus();
        waitFor("the city", () -> text(form, R.id.text_loc_city).equals("Indianapolis"));
        assertEquals("IN", text(form, R.id.text_loc_state));
    }

    @Test
    public void pickedLogoIsUploadedWithTheSave() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        // Granted before the screen opens, so the pick runs as for a user who has already allowed
        // storage access.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File logo = new File(context().getCacheDir(), "logo.png");
        Files.write(logo.toPath(), "a small logo".getBytes());
        Gallery.path = logo.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        CarrierProfileActivity profile = open(CarrierProfileActivity.class);
        View form = generalTab(profile, "Acme Freight");

        form.findViewById(R.id.buttonLoadPicture).performClick();
        // The click must have started an ACTION_PICK intent; receiveResult then returns RESULT_OK
        // with a picture Uri, as if the user chose one.
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The file-name field shows the full path the provider returned, not just the name.
        assertEquals(logo.getPath(), text(form, R.id.text_filename));

        form.findViewById(R.id.btnSave).performClick();
        waitFor("the saved logo", () -> "Client details Saved Successfully".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject client = server.store.find("clients", 1);
        // The stored logo is the file's bytes in Base64, and the stored name is the file name
        // without its directory.
        assertEquals(Base64.getEncoder().encodeToString("a small logo".getBytes()), client.getString("LogoImage"));
        assertEquals("logo.png", client.getString("LogoFileName"));
    }

    @Test
    public void saveUpdatesClientOperationsAndCommunicationMethod() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        View form = generalTab(open(CarrierProfileActivity.class), "Acme Freight");
        // Waits for the stored method first, so the selection made below is not overwritten by the
        // late load.
        waitFor("the stored method", () -> selected(form, R.id.commMethod) == 1);
        ((EditText) form.findViewById(R.id.text_carr_name)).setText("Acme Freight Lines");
        operation(form, 0).setChecked(false);
        operation(form, 1).setChecked(true);
        ((Spinner) form.findViewById(R.id.commMethod)).setSelection(2);

        form.findViewById(R.id.btnSave).performClick();
        // All three are polled together, so the assertions below run only once the toast, the
        // client's operation ids and user 3's communication method all show the save.
        waitFor("the save", () -> "Client details Saved Successfully".equals(ShadowToast.getTextOfLatestToast())
                && server.store.find("clients", 1).optJSONArray("CarrierOperationIds").toString().equals("[2,3]")
                && server.store.find("users", 3).optInt("CommunicationMethodId") == 2);
        JSONObject client = server.store.find("clients", 1);
        assertEquals("Acme Freight Lines", client.getString("ClientName"));
        // Fields the form did not change, such as the DOT number and the description, keep their
        // stored values.
        assertEquals("DOT-300400", client.getString("DotNumber"));
        assertEquals(1, client.getJSONObject("ClientDescription").getInt("ClientDescriptionId"));
    }

    @Test
    public void anInvalidPhoneStopsTheSaveWithOneMessage() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        View form = generalTab(open(CarrierProfileActivity.class), "Acme Freight");
        ((EditText) form.findViewById(R.id.text_phone)).setText("555-12");
        ((EditText) form.findViewById(R.id.text_bill_add1)).setText("");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Phone # is not valid!", ((EditText) form.findViewById(R.id.text_phone)).getError().toString());
        assertNull(((EditText) form.findViewById(R.id.text_bill_add1)).getError());
        idle();
        // After idling, the stored phone still has its seeded value, showing no save reached the
        // server.
        assertEquals("(555) 020-1000", server.store.find("clients", 1).getString("WorkPhone"));
    }

    @Test
    public void unapprovedCarrierSendsTheProfileForApprovalAfterSaving() throws Exception {
        loggedInAs("newcarrier@example.com", "Carrier#2026");
        View form = generalTab(open(CarrierProfileActivity.class), "Newcomb Hauling");
        ((EditText) form.findViewById(R.id.text_phone)).setText("5550301000");
        ((EditText) form.findViewById(R.id.text_motor_no)).setText("MC-555");
        ((EditText) form.findViewById(R.id.text_bill_add1)).setText("5 Oak St");
        ((EditText) form.findViewById(R.id.text_bill_city)).setText("Springfield");
        ((EditText) form.findViewById(R.id.text_bill_state)).setText("IL");
        form.findViewById(R.id.btnSave).performClick();

        // Saving an unapproved profile opens a dialog asking whether to send it for approval; its
        // OK button reads Yes.
        waitFor("the approval prompt", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK) != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Yes", ((TextView) prompt.findViewById(R.id.btn_OK)).getText().toString());
        prompt.findViewById(R.id.btn_OK).performClick();
        waitFor("the answer", () -> "Your profile has been sent for approval.".equals(ShadowToast.getTextOfLatestToast()));
        // Accepting sets client 2's submission date, and the motor carrier number typed above was
        // saved with it.
        assertEquals(false, server.store.find("clients", 2).isNull("SubmittedForApprovalDate"));
        assertEquals("MC-555", server.store.find("clients", 2).getString("MotorCarrierNumber"));
    }
}
