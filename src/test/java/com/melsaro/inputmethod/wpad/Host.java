/*
 * Shared Robolectric setup for tests that talk to WiimoteService: it resets the service's static
 * fields before each test and removes StandInWiimote remotes after, registers a freshly created
 * service as the binder bindService returns, and offers idleUntil and a Messenger-based Client.
 * Tests call service() before anything binds, then create a Client or an activity, and call
 * idleUntil after each step because replies arrive on the main looper.
 */
package com.melsaro.inputmethod.wpad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ShadowStandInDevice;
import standin.StandInWiimote;

/**
 * What the tests need of Android's part: WiimoteService bound as Android binds it, a client of it,
 * waiting on the main looper, and the stand-in remote. Tests with remotes extend it.
 */
@Config(shadows = ShadowStandInDevice.class)
public abstract class Host
{
    @After
    public void takeRemotesAway()
    {
        // Runs after every test so no remote carries over into the next one.
        StandInWiimote.removeAll();
    }

    /** Clears WiimoteService's static state, which lives on from one test to the next. */
    @Before
    public void resetService() throws Exception
    {
        set("mWiimoteCount", 0);
        set("mState", 0);
        set("mIsRegistered", false);
        ((List<?>) field("mClients").get(null)).clear();
        // Fields are set by name through reflection, so renaming them in WiimoteService breaks
        // this setup; the remote array is emptied in place rather than replaced.
        Arrays.fill((Object[]) field("mWiimotes").get(null), null);
    }

    private static Field field(String name) throws Exception
    {
        Field f = WiimoteService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(String name, Object value) throws Exception
    {
        field(name).set(null, value);
    }

    /** Creates WiimoteService; bindService to it then hands out its binder. */
    static ServiceController<WiimoteService> service()
    {
        ServiceController<WiimoteService> controller = Robolectric.buildService(WiimoteService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        // Makes every bindService for WiimoteService connect to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WiimoteService.class),
                controller.get().onBind(null));
        return controller;
    }

    static void idleUntil(BooleanSupplier done)
    {
        // Polls for at most five seconds, running the main looper before each check and sleeping 5
        // ms between checks so background threads can progress; idleUntil(() -> true) therefore
        // just runs pending main-looper work once.
        long end = System.currentTimeMillis() + 5000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** A client bound to WiimoteService that keeps every message it hears. */
    static class Client extends Handler implements ServiceConnection
    {
        final List<Message> heard = new ArrayList<>();
        final Messenger messenger = new Messenger(this);
        Messenger service;

        Client(boolean ime)
        {
            super(Looper.getMainLooper());
            RuntimeEnvironment.getApplication().bindService(
                    new Intent(RuntimeEnvironment.getApplication(), WiimoteService.class), this, Context.BIND_AUTO_CREATE);
            // Binding completes on the main looper, so the constructor waits for it before sending
            // the init message, with arg1 1 for an IME client and 0 otherwise.
            idleUntil(() -> service != null);
            send(WiimoteService.CLIENT_INIT_CONNECTION, ime ? 1 : 0, 0);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // A copy is kept because the looper recycles the message after handleMessage returns.
            heard.add(Message.obtain(msg));
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            service = new Messenger(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }

        void send(int what, int arg1, int param1)
        {
            Message msg = Message.obtain(null, what, arg1, 0);
            // The parameter goes in the data bundle under WIIMOTE_PARAM1, the same key last and
            // hears read from replies.
            msg.getData().putInt(WiimoteService.WIIMOTE_PARAM1, param1);
            msg.replyTo = messenger;
            try
            {
                service.send(msg);
            }
            catch (RemoteException e)
            {
                throw new AssertionError(e);
            }
            // Gives the main looper one pass so the service handles the message before send
            // returns.
            idleUntil(() -> true);
        }

        /** The WIIMOTE_PARAM1 of the last message heard of this kind, or null if none. */
        Integer last(int what)
        {
            // Searches newest first, so a repeated kind yields its latest value.
            for (int i = heard.size() - 1; i >= 0; i--)
                if (heard.get(i).what == what)
                    return heard.get(i).getData().getInt(WiimoteService.WIIMOTE_PARAM1);
            return null;
        }

        boolean hears(int what, int param1)
        {
            return heard.stream().anyMatch(m -> m.what == what && m.getData().getInt(WiimoteService.WIIMOTE_PARAM1) == param1);
        }

        void await(int what, int param1)
        {
            idleUntil(() -> hears(what, param1));
        }

        void await(int what)
        {
            // Waits for any message of this kind, whatever its parameter.
            idleUntil(() -> last(what) != null);
        }
    }
}
