package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.PagerTabStrip;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DriverProfileTest extends DriverTabTest {

    /** The profile opens at the tab the caller names; an unknown title opens Personal. */
    @Test
    public void opensAtTheNamedTab() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        assertEquals(4, pager(profileAt("CDL Info")).getCurrentItem());
        assertEquals(0, pager(profileAt("No such tab")).getCurrentItem());
    }

    /** The strip colours a tab green when the server finds what the driver stored complete. */
    @Test
    public void tabsAreColouredByWhatIsStored() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        server.store.delete("driverEmploymentHistory", 1);
        DriverProfileActivity profile = profileAt("Employment History");
        waitFor("Addresses coloured", () -> tabColour(profile, "Addresses") == 0xFF00FF00);
        assertEquals(0xFFFFFFFF, tabColour(profile, "Employment History"));
    }

    /** A driver with no answer on accidents and citations is asked on that tab; the answer is stored. */
    @Test
    public void accidentQuestionIsAskedAndStored() throws Exception {
        loggedInAs("newdriver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("Personal");
        pager(profile).setCurrentItem(3);
        waitFor("the question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.chk_acc) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((Switch) popup.findViewById(R.id.chk_acc)).setChecked(true);
        popup.findViewById(R.id.btn_reject).performClick();
        waitFor("the save", () -> " Details saved Successfully".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject driver = server.store.find("drivers", 2);
        assertTrue(driver.getBoolean("HasAccidentHistory"));
        assertEquals(false, driver.getBoolean("HasTrafficConvictions"));
    }

    /** A driver who has answered is not asked again: no question once the tab's request is answered. */
    @Test
    public void answeredDriverIsNotAsked() throws Exception {
        approvedAs("driver@example.com", "Driver#2026");
        DriverProfileActivity profile = profileAt("Personal");
        pager(profile).setCurrentItem(3);
        page(profile, DriverAccidentCitationsActivity.class);
        // the Personal and CDL Info pages ask for the details too; the tab's request makes the third
        waitFor("the tab's request", () -> server.served("GET /api/drivers/personalDetails") >= 3);
        for (int i = 0; i < 25; i++) { // the client then reads the answer, parses it and posts it to this looper
            Thread.sleep(20);
            idle();
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == null || latest.findViewById(R.id.chk_acc) == null);
    }

    static int tabColour(DriverProfileActivity profile, String title) {
        PagerTabStrip strip = (PagerTabStrip) profile.findViewById(R.id.pager_tab_strip);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View child = strip.getChildAt(i);
            if (child instanceof TextView && title.equals(((TextView) child).getText().toString())) {
                return ((TextView) child).getCurrentTextColor();
            }
        }
        return 0;
    }
}
