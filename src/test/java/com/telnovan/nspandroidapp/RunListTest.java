package com.telnovan.nspandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

public class RunListTest extends AppTest {

    /** Clicks a "My Runs" entry of the drawer as the user does. */
    static Intent drawerEntry(MainActivity screen, String label) {
        ExpandableListView drawer = (ExpandableListView) screen.findViewById(R.id.left_drawer);
        for (int g = 0; g < drawer.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < drawer.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (label.equals(drawer.getExpandableListAdapter().getChild(g, c))) {
                    drawer.expandGroup(g);
                    int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    drawer.performItemClick(null, flat, 0);
                    return nextStarted(screen);
                }
            }
        }
        throw new AssertionError("no drawer entry " + label);
    }

    static ListView listed(RunActivity list, int rows) {
        ListView view = (ListView) list.findViewById(R.id.main_listview);
        waitFor(rows + " rows", () -> view.getAdapter().getCount() == rows);
        return view;
    }

    // J16: the carrier's drawer "Unconfirmed" lists its runs not yet confirmed.
    @Test
    public void carrierListsUnconfirmedRunsFromTheDrawer() throws Exception {
        approvedAs("carrier@example.com", "Carrier#2026");
        RunActivity paid = open(RunActivity.class, new Intent(context(), RunActivity.class).putExtra("Type", "Paid"));
        listed(paid, 1);
        Intent started = drawerEntry(paid, "Unconfirmed");
        assertEquals("Pending", started.getStringExtra("Type"));
        RunActivity list = open(RunActivity.class, started);
        ListView rows = listed(list, 3);
        assertEquals(1, ((JSONObject) rows.getAdapter().getItem(0)).getInt("RunId"));
        assertEquals("$440.0", ((android.widget.TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.text_est_pay)).getText().toString());
    }
}
