package com.galrimex.dj.soda;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class AndromoActivity
        extends AppCompatActivity
{
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout. Called from onCreate, so the layout's views exist once a
     * subclass's onCreate returns from super.
     */
    protected abstract void setContentView();

    /**
     * Receives the toolbar's background and text colors once the screen is built. -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null) && isToolbarEnabled())
        {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The music controls exist only after the subclass's onCreate, so the colors are handed on
     * here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        int backgroundColor = (getSupportActionBar() != null)
                              ? ThemeUtils.getAttrColor(this, R.attr.colorPrimary)
                              : -1;
        onToolbarSwatchReady(backgroundColor, -1);
    }

    protected void setToolbarTitle(int stringResId)
    {
        setTitle(stringResId);
    }

    /**
     * Called at the end of the subclasses' onCreateOptionsMenu(Menu) once they have inflated their
     * items. Returns true so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean modified)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            String parentClassName = ParentChecker.getReachableParent(this);
            if (parentClassName != null)
            {
                Intent intent = new Intent();
                intent.setClassName(this, parentClassName);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether one of the activity's parent class names is an activity of this app other
     * than the activity itself. One checker serves all instances of a screen.
     */
    static class ParentChecker
    {
        public boolean isReachable(AndromoActivity activity, String style)
        {
            return getReachableParent(activity) != null;
        }

        static String getReachableParent(AndromoActivity activity)
        {
            for (String className : activity.getParentClassNamesArray())
            {
                if (className.equals(activity.getClass().getName()))
                {
                    continue;
                }

                try
                {
                    Class.forName(className);
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                }
                catch (ClassNotFoundException | PackageManager.NameNotFoundException e)
                {
                    // Not part of this app: try the next name.
                }
            }

            return null;
        }
    }
}
