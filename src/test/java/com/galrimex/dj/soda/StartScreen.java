/*
 * Starts one screen of the app for inspection, without checking anything. The screen name comes
 * from the screen system property, falls back to Audio270131 and is resolved to a class in this
 * package. After launch it prints the title, a tree of the visible views and the options menu. It
 * then draws the decor view into a bitmap at the size the Config qualifiers give and saves the
 * bitmap as a PNG.
 */
package com.galrimex.dj.soda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the screen named by -Dscreen under Robolectric as the launcher would, prints what it shows and
 * writes a screenshot to target/screens. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartScreen
{
    @Test
    public void start() throws Exception
    {
        String name = System.getProperty("screen", "");
        // An unset property and an empty one both mean the default screen.
        name = name.isEmpty() ? "Audio270131" : name;
        StandInServer.ensureRunning();
        Host host = new Host();
        // A name that is not an Activity class in this package fails here with
        // ClassNotFoundException or ClassCastException.
        Class<? extends Activity> screen = Class.forName("com.galrimex.dj.soda." + name).asSubclass(Activity.class);
        // A MAIN intent in the LAUNCHER category, aimed at the class, as the launcher sends it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, screen);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        host.run();

        System.out.println("== " + name + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The null check sits in the loop condition, so a screen without an options menu prints no
        // menu lines.
        for (int i = 0; menu != null && i < menu.size(); i++)
        {
            System.out.println("menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw render real pixels into the bitmap.
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent)
    {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Only positive ids are looked up; the rest print without a name.
        String id = view.getId() > 0 ? idName(view) : "";
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
        {
            System.out.println(indent + id + " \"" + ((TextView)view).getText() + "\"");
        }
        else if (view instanceof SeekBar)
        {
            SeekBar bar = (SeekBar)view;
            System.out.println(indent + id + " " + bar.getProgress() + "/" + bar.getMax());
        }
        else if (view instanceof ImageView && !id.isEmpty())
        {
            System.out.println(indent + id + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup)view;
            // A group without an id name keeps its children at its own depth; a named group prints
            // a header line and indents its children two spaces.
            String inner = id.isEmpty() ? indent : indent + "  ";
            if (!id.isEmpty() && !(view instanceof TextView))
            {
                System.out.println(indent + id + ":");
            }
            for (int i = 0; i < group.getChildCount(); i++)
            {
                print(group.getChildAt(i), inner);
            }
        }
    }

    private static String idName(View view)
    {
        try
        {
            // Ids made at run time have no resource entry, so the lookup throws and the view
            // counts as unnamed.
            return view.getResources().getResourceEntryName(view.getId());
        }
        catch (RuntimeException e)
        {
            return "";
        }
    }
}
