/*
 * Runs WiiControllerIME against WiimoteService and a StandInWiimote, with the editor played by a
 * BaseInputConnection that records key events. Tests check that the default profile types A for
 * core button 8 and M for Nunchuk button 1, that a profile mapped for player 1 in
 * ButtonMappingActivity reaches the IME, and that the IME hands the keyboard back to the previous
 * input method when the last remote goes.
 */
package com.melsaro.inputmethod.wpad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.inputmethodservice.InputMethodService;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInWiimote;

/** WiiControllerIME bound to WiimoteService, typing into an editor. */
@RunWith(RobolectricTestRunner.class)
public class WiiControllerIMETest extends Host
{
    /** The editor's side, the host's part: it records the key events that it is sent. */
    static class Editor extends BaseInputConnection
    {
        final List<KeyEvent> keys = new ArrayList<>();

        Editor()
        {
            // A bare View is enough here because sendKeyEvent is overridden and never reaches it.
            super(new View(RuntimeEnvironment.getApplication()), false);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event)
        {
            keys.add(event);
            // Returning true reports every key as delivered.
            return true;
        }

        boolean got(int action, int keyCode)
        {
            return keys.stream().anyMatch(k -> k.getAction() == action && k.getKeyCode() == keyCode);
        }
    }

    private Editor mEditor = new Editor();
    private StandInWiimote mRemote;

    private void startImeWithRemote()
    {
        InputMethodService ime = Robolectric.buildService(WiiControllerIME.class).create().get();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(mEditor, new EditorInfo());
        Host.idleUntil(() -> true);
        mRemote = new StandInWiimote(StandInWiimote.NAME);
        mRemote.found();
        // The remote's LEDs are set once the service has taken it into a slot, so this waits for
        // the connection.
        Host.idleUntil(() -> mRemote.getLeds() != 0);
    }

    private void type(int button, int keyCode)
    {
        mRemote.press(button);
        // Waits for key down before releasing, so the up event cannot overtake it.
        Host.idleUntil(() -> mEditor.got(KeyEvent.ACTION_DOWN, keyCode));
        mRemote.release(button);
        Host.idleUntil(() -> mEditor.got(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void typesTheDefaultProfilesKeys()
    {
        Host.service();
        startImeWithRemote();
        type(8, KeyEvent.KEYCODE_A);

        mRemote.plug(StandInWiimote.NUNCHUK);
        mRemote.pressEx(1);
        Host.idleUntil(() -> mEditor.got(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M));
    }

    @Test
    public void profileSavedForPlayer1ReachesTheIme()
    {
        Host.service();
        ActivityController<WiimoteActivity> start = Robolectric.buildActivity(WiimoteActivity.class).setup();
        startImeWithRemote();
        // The activity is paused and stopped while the profile is changed, then restarted before
        // typing, which is when the new mapping must be in effect.
        start.pause().stop();
        ButtonMappingActivity mapping = ButtonMappingActivityTest.open(0);
        ButtonMappingActivityTest.create(mapping, "mine");
        ButtonMappingActivityTest.map(mapping, 0, 35);
        start.restart();
        Host.idleUntil(() -> true);
        type(8, KeyEvent.KEYCODE_Z);
    }

    @Test
    public void handsTheKeyboardBackWhenTheLastRemoteGoes()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Records another IME as the default and registers its info, so the IME has a keyboard to
        // hand back to, named Keys in the toast.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "org.example.keys/.Keys");
        shadowOf((InputMethodManager) app.getSystemService(InputMethodManager.class)).setInputMethodInfoList(
                Collections.singletonList(new InputMethodInfo("org.example.keys", "org.example.keys.Keys", "Keys", null)));
        Host.service();
        startImeWithRemote();
        // The activity runs its full lifecycle once before the remote is removed.
        Robolectric.buildActivity(WiimoteActivity.class).setup().destroy();
        mRemote.remove();
        Host.idleUntil(() -> "Changed input method to Keys".equals(ShadowToast.getTextOfLatestToast()));
    }
}
