package com.syrevan.epubtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    @Test
    public void explore() throws Exception {
        SkyApplication ctx = (SkyApplication) RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out; app.config.AppConfig.debug = true;
        TestBackend.signIn(ctx, "feed" + System.nanoTime() + "@x.com");
        NewsFeedActivity a = Robolectric.buildActivity(NewsFeedActivity.class).setup().get();
        TestBackend.settle();
        ListView list = a.findViewById(R.id.list);
        GridView grid = a.findViewById(R.id.grid);
        System.out.println("list vis " + list.getVisibility() + " count " + list.getAdapter().getCount() + " grid " + grid.getVisibility() + " " + grid.getAdapter().getCount());
    }
}
