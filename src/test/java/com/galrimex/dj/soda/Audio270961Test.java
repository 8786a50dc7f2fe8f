/*
 * Launches Audio270961 as the launcher would and checks its title, its track list, and that
 * tapping a row plays that track. StandInServer has to be running before the activity starts.
 * Host.run delivers the service intents and drains the main looper after each step.
 */
package com.galrimex.dj.soda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio270961Test
{
    @Test
    public void opensFromLauncherShowsItsTracksAndPlaysOne()
    {
        // The track arrays name a podcast feed on the stand-in server.
        StandInServer.ensureRunning();
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        boolean launchable = false;
        // queryIntentActivities reads the merged manifest, so this confirms the screen is declared
        // with MAIN and LAUNCHER filters.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0))
        {
            launchable |= info.activityInfo.name.equals(Audio270961.class.getName());
        }
        assertTrue(launchable);

        // The same launcher intent, now made explicit, becomes the starting intent the activity
        // receives.
        launcher.setClassName(host.app, Audio270961.class.getName());
        Audio270961 activity = Robolectric.buildActivity(Audio270961.class, launcher).setup().get();
        host.run();

        assertEquals(activity.getString(R.string.Audio270961_activity_title), activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // Two tones, the feed's episodes and the remote tone.
        assertTrue(list.getAdapter().getItemCount() > 3);
        TextView firstTitle = (TextView)list.getChildAt(0).findViewById(R.id.row_title);
        assertEquals(activity.getResources().getStringArray(R.array.Audio270961_track_titles)[0], firstTitle.getText().toString());

        // getChildAt counts laid-out rows, so this depends on the list having bound its first
        // rows. Index 1 is the second of them.
        list.getChildAt(1).performClick();
        host.run();

        assertTrue(host.audioService.isPlaying());
        assertEquals("tone_b.wav", host.audioService.getCurrentItem().uri);
    }
}
