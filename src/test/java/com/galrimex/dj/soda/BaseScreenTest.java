/*
 * Checks common screen behaviour on Audio270131 and a subclass: the launcher entry, the action bar
 * title and Up arrow, the track list, the music controls and menu, Up navigation, and that a fresh
 * launch leaves running playback alone. Each test creates a Host first so the screens find
 * services to bind.
 */
package com.galrimex.dj.soda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest
{
    @Test
    public void screenOpensFromLauncherWithTitleRowsControlsAndMenu()
    {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        boolean launchable = false;
        // One resolved activity with the matching class name is enough; other launcher entries are
        // ignored.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0))
        {
            launchable |= info.activityInfo.name.equals(Audio270131.class.getName());
        }
        assertTrue(launchable);

        launcher.setClassName(host.app, Audio270131.class.getName());
        Audio270131 activity = Robolectric.buildActivity(Audio270131.class, launcher).setup().get();
        host.run();

        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(activity.getString(R.string.Audio270131_activity_title), actionBar.getTitle().toString());
        // activity_000_classes names no parent, so there is no Up arrow.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        assertTrue(list.getAdapter().getItemCount() > 0);
        // A positive child count shows rows were laid out, not only counted by the adapter.
        assertTrue(list.getChildCount() > 0);

        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.track_title})
        {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // Exactly one of play and pause is visible; which one depends on whether playback has
        // started.
        assertTrue((activity.findViewById(R.id.play).getVisibility() == View.VISIBLE)
                   != (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE));

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        // Only presence is checked here; checked states are covered in AudioServiceTest.
        for (int id : new int[] {R.id.share, R.id.shuffle_mode_on, R.id.shuffle_mode_off, R.id.repeat_mode_off,
                                 R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.goto_current_track, R.id.stop})
        {
            assertNotNull(menu.findItem(id));
        }
    }

    @Test
    public void upGoesToTheFirstDeclaredParent()
    {
        // Created only for its side effects, the services and binders the screen binds to.
        new Host();
        ChildScreen activity = Robolectric.buildActivity(ChildScreen.class).setup().get();
        ActionBar actionBar = activity.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // android.R.id.home is the Up item, and clickMenuItem returns true when the screen handled
        // it.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The missing class and the service are passed over, so Up opens Audio270932, the first
        // entry that is a screen.
        assertEquals(Audio270932.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TOP returns to an existing instance of the parent instead of stacking a new one.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freshLaunchLeavesTheServicePlayingItsTrackOfTheSameList()
    {
        Host host = new Host();
        ActivityController<Audio270131> first = Robolectric.buildActivity(Audio270131.class).setup();
        host.run();
        // Switches to track 1 so the check below can tell it apart from the track a launch would
        // start.
        host.audioService.onStartCommand(new Intent(host.audioService.getPlayAction()).putExtra("com.galrimex.dj.soda.extra.TRACK_INDEX", 1), 0, 1);
        first.pause().stop().destroy();

        Robolectric.buildActivity(Audio270131.class).setup();
        host.run();
        assertTrue(host.audioService.isPlaying());
        // Index 1 still being current means the new screen did not restart the list from its first
        // track.
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
    }

    /** A screen whose parents are named in code: a missing class and a service come before the declared screen. */
    public static class ChildScreen extends Audio270131
    {
        @Override
        public String[] getParentClassNamesArray()
        {
            // The order matters: both earlier entries must be skipped before Audio270932 is
            // reached.
            return new String[] {"com.galrimex.dj.soda.NoSuchScreen", AudioService.class.getName(), Audio270932.class.getName()};
        }
    }
}
