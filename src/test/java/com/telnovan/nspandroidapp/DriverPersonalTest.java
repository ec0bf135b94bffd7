/*
 * Robolectric tests of the driver profile's Personal tab, covering how details are shown and
 * saved, SSN validation, the profile picture from the gallery or the camera, and the application
 * report PDF. personal() waits until the fragment has filled in the fields from the server, and
 * each test then edits fields, clicks, and follows the intent the profile starts next. Uploads are
 * checked by comparing the stored Data with the Base64 form of the exact bytes the test wrote. The
 * DriverTabTest.Gallery content provider serves the picked and captured files: it reports a path
 * and display name for each one and opens the file itself.
 */
package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

public class DriverPersonalTest extends DriverTabTest {

    /**
     * The tests read the first name and choose from the communication method spinner, so both must
     * be loaded before a test touches the page.
     */
    static DriverPersonalDetail personal(DriverProfileActivity profile) {
        DriverPersonalDetail page = page(profile, DriverPersonalDetail.class);
        waitFor("the details", () -> !text(page, R.id.text_first_name).isEmpty()
                && ((Spinner) view(page, R.id.commMethod)).getAdapter() != null);
        return page;
    }

    static String text(DriverPersonalDetail page, int id) {
        return ((TextView) view(page, id)).getText().toString();
    }

    /** The stored details are shown; a save changes the driver and the user and goes on to Addresses. */
    @Test
    public void detailsAreShownAndSaved() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("Personal");
        DriverPersonalDetail page = personal(profile);
        // The date of birth is shown as month/day/year; the save below stores it back as an ISO
        // date-time at midnight.
        assertEquals("04/12/1985", text(page, R.id.text_dob));
        assertEquals("123-45-6789", text(page, R.id.text_ssn));
        ((EditText) view(page, R.id.text_first_name)).setText("Dara");
        ((Spinner) view(page, R.id.commMethod)).setSelection(2);
        view(page, R.id.btnSave).performClick();
        Intent next = nextStarted(profile);
        assertEquals("Addresses", next.getStringExtra("position"));
        // A successful save shows this toast and moves the profile on to Addresses.
        assertEquals("Driver Details saved Successfully", ShadowToast.getTextOfLatestToast());
        JSONObject driver = server.store.find("drivers", 1);
        assertEquals("Dara", driver.getString("FirstName"));
        assertEquals("Driver", driver.getString("LastName"));
        assertEquals("1985-04-12T00:00:00", driver.getString("DOB"));
        // The display name in the login preferences is rebuilt from the saved first and last
        // names.
        assertEquals("Dara Driver", loginPrefs().getString("Name", ""));
        // The user's communication method is saved by a separate request that can finish after the
        // driver save, so this waits for it instead of asserting at once.
        waitFor("the user's method", () -> server.store.find("users", 1).optInt("CommunicationMethodId") == 2);
    }

    /** A bad SSN stops the save with its message. */
    @Test
    public void badSsnIsRefused() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("Personal");
        DriverPersonalDetail page = personal(profile);
        EditText ssn = (EditText) view(page, R.id.text_ssn);
        // Five digits fail the SSN check.
        ssn.setText("12345");
        ((EditText) view(page, R.id.text_first_name)).setText("Dara");
        view(page, R.id.btnSave).performClick();
        assertEquals("SSN # is not valid!", String.valueOf(ssn.getError()));
        // The sleep and the looper run give any request started by the click time to arrive; the
        // unchanged stored first name shows the edited one was never saved.
        Thread.sleep(300);
        idle();
        assertEquals("Dana", server.store.find("drivers", 1).getString("FirstName"));
    }

    /** A gallery pick is uploaded on save and served back as the profile image. */
    @Test
    public void galleryPictureIsUploadedAndServed() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        // The permission is granted before the pick, as the page must read the returned content
        // Uri.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DriverProfileActivity profile = profileAt("Personal");
        DriverPersonalDetail page = personal(profile);
        view(page, R.id.buttonLoadPicture).performClick();
        assertEquals(Intent.ACTION_PICK, nextStarted(profile).getAction());
        byte[] picture = "a picture's bytes".getBytes();
        // Request code 1 is the gallery result. picked() writes the file and returns a content Uri
        // that Gallery resolves to that file's path.
        page.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked("me.png", picture)));
        // The shown file name may carry the full path, so only its end is compared.
        assertTrue(text(page, R.id.text_filename).endsWith("me.png"));
        view(page, R.id.btnSave).performClick();
        assertEquals("Addresses", nextStarted(profile).getStringExtra("position"));
        JSONObject image = server.store.first("profileImages", i -> i.optInt("DriverId") == 1);
        assertEquals("me.png", image.getString("UploadedFileName"));
        assertEquals(Base64.getEncoder().encodeToString(picture), image.getString("Data"));
    }

    /** The camera is asked for a photo into picupload; the photo is uploaded on save. */
    @Test
    public void cameraPhotoIsUploaded() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.test";
        camera.activityInfo.name = "Camera";
        // Registering an activity for the capture intent lets the package manager resolve it; the
        // test then checks the intent the page starts.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(capture, camera);
        // Registering Gallery under the media authority makes the page's media calls answer from
        // it, and its call() hands back a file Uri for a scanned path.
        org.robolectric.Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        DriverProfileActivity profile = profileAt("Personal");
        DriverPersonalDetail page = personal(profile);
        view(page, R.id.take_photo).performClick();
        Intent started = nextStarted(profile);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The page chooses the output file itself, in a picupload folder with a JPEG_ name, and
        // the camera only writes to it.
        assertTrue(output.toString().contains("/picupload/JPEG_"));
        byte[] photo = "a photo's bytes".getBytes();
        // The test writes the photo bytes where a camera would.
        Files.write(new File(output.getPath()).toPath(), photo);
        // Request code 2 is the camera result; it carries no data, so the page must read the
        // output file it chose earlier.
        page.onActivityResult(2, Activity.RESULT_OK, null);
        view(page, R.id.btnSave).performClick();
        assertEquals("Addresses", nextStarted(profile).getStringExtra("position"));
        JSONObject image = server.store.first("profileImages", i -> i.optInt("DriverId") == 1);
        assertEquals(Base64.getEncoder().encodeToString(photo), image.getString("Data"));
    }

    /** The application report is fetched from the report base and handed to a PDF viewer. */
    @Test
    public void applicationReportIsDownloaded() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("Personal");
        DriverPersonalDetail page = personal(profile);
        view(page, R.id.btnViewDQ).performClick();
        Intent viewer = nextStarted(profile);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The report must have been downloaded to this external-storage path before the viewer is
        // started, and its content must begin with the PDF header.
        File pdf = new File(Environment.getExternalStorageDirectory(), "BBH/Driver1.pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
        assertNotNull(viewer.getData());
    }
}
