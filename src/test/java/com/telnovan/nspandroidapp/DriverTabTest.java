package com.telnovan.nspandroidapp;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

/** The driver area's tests: the profile opened at a tab as the app opens it, and that tab's page. */
abstract class DriverTabTest extends AppTest {

    static DriverProfileActivity profileAt(String tab) {
        return open(DriverProfileActivity.class,
                new Intent(context(), DriverProfileActivity.class).putExtra("position", tab));
    }

    /** The page's view of the tab's fragment, once the pager has made it. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(DriverProfileActivity profile, Class<T> type) {
        Fragment[] found = new Fragment[1];
        waitFor(type.getSimpleName(), () -> {
            for (Fragment f : profile.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    static ViewPager pager(DriverProfileActivity profile) {
        return (ViewPager) profile.findViewById(R.id.viewpager);
    }

    static View view(Fragment page, int id) {
        return page.getView().findViewById(id);
    }
}
