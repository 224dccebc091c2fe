/*
 * Lets a user view and edit, per player, which keyboard key each controller button maps to, in
 * three grids for the bare controller and two extensions (indexes 0, 1 and 2). One
 * WiimoteButtonMapper holds all mappings and is serialized to an app-private file named after the
 * profile. The profile in use is kept in shared preferences under "profile" plus the player
 * number. Tapping a cell records the button and extension, and then the key dialog's onClick
 * writes the choice into the mapper, redraws the grids and saves the file.
 */
package com.melsaro.inputmethod.wpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class ButtonMappingActivity extends Activity implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener
{
   private static final String DEFAULT_PROFILE = "default";

   /**
    * Loads the profile named at the tapped row of mProfileNames, which the load menu fills before
    * showing this dialog.
    */
   class ProfileDialogListener implements DialogInterface.OnClickListener
   {
      @Override
      public void onClick(final DialogInterface dialog, final int which)
      {
         loadProfile((String) mProfileNames.getItem(which));
      }
   }

   /**
    * getView reads the outer mWiimoteButtons field on every call, so after loadProfile swaps in a
    * new mapper, notifyDataSetChanged is enough to show it; mExtension picks which button set is
    * listed.
    */
   public class WiimoteGridAdapter extends BaseAdapter
   {
      private int mExtension;

      WiimoteGridAdapter(final int extension)
      {
         mExtension = extension;
      }

      @Override
      public int getCount()
      {
         return mWiimoteButtons.getCount(mExtension);
      }

      @Override
      public Object getItem(final int position)
      {
         return null;
      }

      @Override
      public long getItemId(final int position)
      {
         return 0;
      }

      @Override
      public View getView(final int position, final View convertView, final ViewGroup parent)
      {
         View v = convertView;

         if (convertView == null)
            v = getLayoutInflater().inflate(R.layout.map_entry, null);

         TextView tv = v.findViewById(R.id.wiimoteButton);
         WiimoteMapEntry item = mWiimoteButtons.getObject(mExtension, position);
         tv.setText(WiimoteButtonMapper.getWiimoteButtonName(item.getWiimoteButton(), mExtension));
         TextView k = v.findViewById(R.id.mappedButton);
         k.setText(WiimoteButtonMapper.getKeyboardKeyName(item.getMappedKey()));

         return v;
      }

      /**
       * Converts a grid position into the button value that the mapper and getWiimoteButtonName
       * take, looked up for this grid's extension.
       */
      public int getPosition(final int button)
      {
         return mWiimoteButtons.getWiimoteButton(button, mExtension);
      }
   }

   public static final String SHARED_PREFS = "preferences";

   public static final String PREF_KEY_PROFILE = "profile";

   public static final String KEY_CONTROLLER_PARAM = "controller";

   private String mProfile = DEFAULT_PROFILE;

   private WiimoteButtonMapper mWiimoteButtons = new WiimoteButtonMapper();

   private WiimoteGridAdapter mWiimoteAdapter;

   private WiimoteGridAdapter mNunchuckAdapter;

   private WiimoteGridAdapter mClassicAdapter;

   private AndroidButtonAdapter mButtonAdapter;

   /**
    * The button and extension of the last tapped cell; onItemClick sets them before the key dialog
    * opens, and onClick reads them.
    */
   private int mButton, mExtension;

   private ProfileDialogListener mProfileDialogListener = new ProfileDialogListener();

   private ListAdapter mProfileNames;

   private SharedPreferences mPreferences;

   private int mPlayer;

   private String mProfileKey;

   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The player index defaults to 0 when the extras lack the key; player 1 uses preference key
      // "profile1" and is titled "Player 2".
      mPlayer = getIntent().getExtras().getInt(KEY_CONTROLLER_PARAM, 0);

      mProfileKey = PREF_KEY_PROFILE + mPlayer;

      setContentView(R.layout.mapping);

      GridView g1 = findViewById(R.id.gridView);
      g1.setOnItemClickListener(this);
      mWiimoteAdapter = new WiimoteGridAdapter(0);
      g1.setAdapter(mWiimoteAdapter);

      GridView g2 = findViewById(R.id.gridView2);
      g2.setOnItemClickListener(this);
      mNunchuckAdapter = new WiimoteGridAdapter(1);
      g2.setAdapter(mNunchuckAdapter);

      GridView g3 = findViewById(R.id.gridView3);
      g3.setOnItemClickListener(this);
      mClassicAdapter = new WiimoteGridAdapter(2);
      g3.setAdapter(mClassicAdapter);

      // This adapter is used only to read key codes in onClick. Its rows share mItems order with
      // the dialog's own AndroidButtonAdapter, so a row index gives the same key in both.
      mButtonAdapter = new AndroidButtonAdapter(this);

      mPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);

      mProfile = mPreferences.getString(mProfileKey, null);

      // On a first run for this player, "default" is recorded as the selected profile. The freshly
      // built mapper is then written to the "default" file so that loadProfile can find it.
      if (mProfile == null)
      {
         mPreferences.edit().putString(DEFAULT_PROFILE, DEFAULT_PROFILE).commit();
         mPreferences.edit().putString(mProfileKey, DEFAULT_PROFILE).commit();
         mProfile = DEFAULT_PROFILE;
         saveProfile(mProfile);
      }
      loadProfile(mProfile);
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu)
   {
      getMenuInflater().inflate(R.menu.menu, menu);

      return true;
   }

   @Override
   public boolean onMenuItemSelected(final int featureId, final MenuItem item)
   {
      switch (item.getItemId())
      {
      case R.id.menu_load:
         // Every file in the app's private directory is offered as a profile name.
         String[] s = fileList();

         AlertDialog.Builder profileSelector = new AlertDialog.Builder(this);
         profileSelector.setTitle(R.string.profile_selector_prompt);
         profileSelector.setNegativeButton(R.string.cancel, null);

         // This adapter is kept in a field so that ProfileDialogListener can look up the tapped
         // name.
         mProfileNames = new ArrayAdapter<String>(this, R.layout.list_item, s);

         profileSelector.setAdapter(mProfileNames, mProfileDialogListener);
         profileSelector.show();
         break;

      case R.id.menu_create:
         AlertDialog.Builder b = new AlertDialog.Builder(this);
         final EditText et = new EditText(this);
         b.setView(et);
         b.setTitle(R.string.profile_name_prompt);
         b.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
               String name = et.getText().toString();

               // The empty name is rejected, and "default" is reserved because onItemClick refuses
               // edits to it. A name is a file name, so it holds no path separator.
               if (name.equals("") || name.equals(DEFAULT_PROFILE) || name.contains(File.separator))
               {
                  Toast.makeText(ButtonMappingActivity.this, "Invalid profile name", Toast.LENGTH_SHORT).show();
               }
               else
               {
                  // Saving first makes the following load succeed, and the new profile starts as a
                  // copy of the mapping in use.
                  saveProfile(name);
                  loadProfile(name);
               }
            }
         });
         b.setNegativeButton(R.string.cancel, null);
         b.show();
         break;

      case R.id.menu_delete:
         deleteProfile(mProfile);
         loadProfile(DEFAULT_PROFILE);
         return false;

      default:
         return false;
      }
      return true;
   }

   /**
    * Writes the whole mapper with Java serialization to the app-private file named filename,
    * replacing its content; errors are printed and otherwise ignored.
    */
   private void saveProfile(final String filename)
   {
      try
      {
         FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
         ObjectOutputStream dos = new ObjectOutputStream(fos);
         dos.writeObject(mWiimoteButtons);
         dos.close();
      }
      catch (FileNotFoundException e)
      {
         e.printStackTrace();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Replaces the mapper with the one read from the file, then redraws the grids, stores the name
    * as this player's profile and updates the title. A missing file falls back to the name
    * "default" but keeps the mapper already in memory, while other read errors keep the requested
    * name and the old mapper.
    */
   private void loadProfile(final String filename)
   {
      mProfile = filename;

      try
      {
         FileInputStream fis = openFileInput(filename);
         ObjectInputStream ois = new ObjectInputStream(fis);
         mWiimoteButtons = (WiimoteButtonMapper) ois.readObject();
         ois.close();
      }
      catch (FileNotFoundException e)
      {
         mProfile = DEFAULT_PROFILE;
      }
      catch (StreamCorruptedException e)
      {
         e.printStackTrace();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      catch (ClassNotFoundException e)
      {
         e.printStackTrace();
      }
      mWiimoteAdapter.notifyDataSetChanged();
      mNunchuckAdapter.notifyDataSetChanged();
      mClassicAdapter.notifyDataSetChanged();
      mPreferences.edit().putString(mProfileKey, mProfile).commit();
      setTitle("Player " + (mPlayer+1) + "  Current profile: " + mProfile);
   }

   /**
    * Rebuilds "default" from a fresh mapper, writes it, then loads it back.
    */
   private void restoreDefaultProfile()
   {
      mProfile = DEFAULT_PROFILE;
      mWiimoteButtons = new WiimoteButtonMapper();
      saveProfile(DEFAULT_PROFILE);
      loadProfile(DEFAULT_PROFILE);
   }

   private void deleteProfile(final String filename)
   {
      deleteFile(filename);

      // Deleting "default" recreates it at once, so a default file exists again afterwards.
      if (filename.equals(DEFAULT_PROFILE))
         restoreDefaultProfile();
      else
         loadProfile(DEFAULT_PROFILE);
   }

   @Override
   public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
   {
      // All three grids use WiimoteGridAdapter, so the cast holds for every grid set up in
      // onCreate.
      WiimoteGridAdapter grid = (WiimoteGridAdapter) parent.getAdapter();

      if (grid == mWiimoteAdapter)
      {
         mButton = mWiimoteAdapter.getPosition(position);
         mExtension = 0;
      }
      else if (grid == mNunchuckAdapter)
      {
         mButton = mNunchuckAdapter.getPosition(position);
         mExtension = 1;
      }
      else if (grid == mClassicAdapter)
      {
         mButton = mClassicAdapter.getPosition(position);
         mExtension = 2;
      }
      else
      {
         mButton = -1;
         mExtension = -1;
      }

      // The button is recorded before this check, but while the default profile is in use a tap
      // only shows the two toasts and opens no dialog.
      if (mProfile.equals(DEFAULT_PROFILE))
      {
         Toast.makeText(this, "You cannot edit the default profile!", Toast.LENGTH_SHORT).show();
         Toast.makeText(this, "Press menu to create a new profile", Toast.LENGTH_LONG).show();
      }
      else
      {
         AlertDialog.Builder keyBuilder = new AlertDialog.Builder(this);
         String s = WiimoteButtonMapper.getWiimoteButtonName(mButton, mExtension);
         keyBuilder.setTitle("Select which button " + s + " will map to");
         // This activity listens to the dialog, so the chosen row index arrives in onClick below.
         keyBuilder.setAdapter(new AndroidButtonAdapter(this), this);
         keyBuilder.show();
      }
   }

   @Override
   public void onClick(final DialogInterface dialog, final int which)
   {
      // which is the row tapped in the key dialog; row 10 gives mItems[20], which is KEYCODE_A.
      int key = mButtonAdapter.getKey(which);
      mWiimoteButtons.setMappedKey(mButton, mExtension, key);

      mWiimoteAdapter.notifyDataSetChanged();
      mNunchuckAdapter.notifyDataSetChanged();
      mClassicAdapter.notifyDataSetChanged();
      // Each change is written to the current profile's file at once.
      saveProfile(mProfile);
   }
}
