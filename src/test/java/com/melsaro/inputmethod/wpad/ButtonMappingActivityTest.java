/*
 * Drives ButtonMappingActivity under Robolectric through its menu, dialogs and grid, checking the
 * read-only default, refused names, mapping a key, and that each player's chosen profile survives
 * a fresh activity and can be loaded or deleted. The static helpers open, create and map are also
 * used by WiiControllerIMETest.
 */
package com.melsaro.inputmethod.wpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** ButtonMappingActivity, opened for one player as WiimoteActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class ButtonMappingActivityTest
{
    static ButtonMappingActivity open(int player)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ButtonMappingActivity.class)
                .putExtra(ButtonMappingActivity.KEY_CONTROLLER_PARAM, player);
        // Each call builds a new activity, so anything seen after a second open was persisted, not
        // kept in memory.
        return Robolectric.buildActivity(ButtonMappingActivity.class, intent).setup().get();
    }

    static void create(ButtonMappingActivity activity, String name)
    {
        shadowOf(activity).clickMenuItem(R.id.menu_create);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work once so the created profile is in place before the next
        // step.
        Host.idleUntil(() -> true);
    }

    /** Taps the Wii Remote's button at this grid position and picks the key at this list position. */
    static void map(ButtonMappingActivity activity, int position, int key)
    {
        // Clearing the latest dialog first makes the next line fail, rather than click an older
        // dialog, if the grid click opens none.
        ShadowAlertDialog.reset();
        ((GridView) activity.findViewById(R.id.gridView)).performItemClick(null, position, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(key);
    }

    private static String mappedKey(ButtonMappingActivity activity, int position)
    {
        GridView grid = activity.findViewById(R.id.gridView);
        // Builds a fresh cell view for this position from the grid's adapter and reads its
        // mapped-key text.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.mappedButton)).getText().toString();
    }

    @Test
    public void firstVisitOpensTheReadOnlyDefault()
    {
        ButtonMappingActivity activity = open(0);
        assertEquals("Player 1  Current profile: default", activity.getTitle());
        assertEquals("a", mappedKey(activity, 0));
        ((GridView) activity.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        assertTrue(ShadowToast.showedToast("You cannot edit the default profile!"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void createdProfileTakesAKeyAndIsThereAgain()
    {
        ButtonMappingActivity activity = open(1);
        create(activity, "default");
        create(activity, "a/b");
        create(activity, "");
        // All three names are refused with a toast each; only the last toast's text is checked.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Invalid profile name", ShadowToast.getTextOfLatestToast());
        // a refused name leaves the read-only default current
        ((GridView) activity.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        assertTrue(ShadowToast.showedToast("You cannot edit the default profile!"));

        create(activity, "mine");
        // Key list position 35 shows up as "z" on grid position 0, which shows "a" in the default
        // profile.
        map(activity, 0, 35);
        assertEquals("z", mappedKey(activity, 0));
        activity = open(1);
        assertEquals("Player 2  Current profile: mine", activity.getTitle());
        assertEquals("z", mappedKey(activity, 0));
        // the other player keeps its own profile
        assertEquals("Player 1  Current profile: default", open(0).getTitle());
    }

    @Test
    public void loadOpensASavedProfileAndDeleteFallsBackToDefault()
    {
        ButtonMappingActivity activity = open(0);
        create(activity, "mine");
        map(activity, 0, 35);
        activity = open(0);
        create(activity, "other");

        shadowOf(activity).clickMenuItem(R.id.menu_load);
        // Assumes the load dialog lists profiles in the order fileList() returns them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(activity.fileList()).indexOf("mine"));
        assertEquals("Player 1  Current profile: mine", activity.getTitle());
        assertEquals("z", mappedKey(activity, 0));

        // Deleting the current profile removes its file and makes default current again.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        assertEquals("Player 1  Current profile: default", activity.getTitle());
        assertFalse(Arrays.asList(activity.fileList()).contains("mine"));
    }
}
