/*
 * Lists a fixed set of Android key codes (digits, letters, D-pad, Enter, Space, Alt and Shift) as
 * rows for a dialog that picks which key a controller button sends. mItems stores each entry in
 * two consecutive slots, key code then label, so every accessor turns a row position p into index
 * 2p or 2p+1. Views show only the label, and callers read the key code back through getKey using
 * the same row position.
 */
package com.melsaro.inputmethod.wpad;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class AndroidButtonAdapter extends BaseAdapter
{
   /**
    * Pairs of key code and display name
    */
   public final Object[] mItems =
   {
      KeyEvent.KEYCODE_0, "0",
      KeyEvent.KEYCODE_1, "1",
      KeyEvent.KEYCODE_2, "2",
      KeyEvent.KEYCODE_3, "3",
      KeyEvent.KEYCODE_4, "4",
      KeyEvent.KEYCODE_5, "5",
      KeyEvent.KEYCODE_6, "6",
      KeyEvent.KEYCODE_7, "7",
      KeyEvent.KEYCODE_8, "8",
      KeyEvent.KEYCODE_9, "9",
      KeyEvent.KEYCODE_A, "A",
      KeyEvent.KEYCODE_B, "B",
      KeyEvent.KEYCODE_C, "C",
      KeyEvent.KEYCODE_D, "D",
      KeyEvent.KEYCODE_E, "E",
      KeyEvent.KEYCODE_F, "F",
      KeyEvent.KEYCODE_G, "G",
      KeyEvent.KEYCODE_H, "H",
      KeyEvent.KEYCODE_I, "I",
      KeyEvent.KEYCODE_J, "J",
      KeyEvent.KEYCODE_K, "K",
      KeyEvent.KEYCODE_L, "L",
      KeyEvent.KEYCODE_M, "M",
      KeyEvent.KEYCODE_N, "N",
      KeyEvent.KEYCODE_O, "O",
      KeyEvent.KEYCODE_P, "P",
      KeyEvent.KEYCODE_Q, "Q",
      KeyEvent.KEYCODE_R, "R",
      KeyEvent.KEYCODE_S, "S",
      KeyEvent.KEYCODE_T, "T",
      KeyEvent.KEYCODE_U, "U",
      KeyEvent.KEYCODE_V, "V",
      KeyEvent.KEYCODE_W, "W",
      KeyEvent.KEYCODE_X, "X",
      KeyEvent.KEYCODE_Y, "Y",
      KeyEvent.KEYCODE_Z, "Z",
      KeyEvent.KEYCODE_DPAD_LEFT, "Left",
      KeyEvent.KEYCODE_DPAD_RIGHT, "Right",
      KeyEvent.KEYCODE_DPAD_UP, "Up",
      KeyEvent.KEYCODE_DPAD_DOWN, "Down",
      KeyEvent.KEYCODE_ENTER, "Enter",
      KeyEvent.KEYCODE_SPACE, "Space",
      KeyEvent.KEYCODE_ALT_LEFT, "LAlt",
      KeyEvent.KEYCODE_ALT_RIGHT, "RAlt",
      KeyEvent.KEYCODE_SHIFT_LEFT, "LShift",
      KeyEvent.KEYCODE_SHIFT_RIGHT, "RShift",
   };

   /**
    * The parent context
    */
   private Context mContext;

   /**
    * Creates a new AndroidButtonAdapter with the given context
    * 
    * @param c The context
    */
   AndroidButtonAdapter(final Context c)
   {
      mContext = c;
   }

   public int getKey(final int position)
   {
      // Key codes sit in the even slots; position 10 reads mItems[20], which is KEYCODE_A.
      return (Integer) mItems[position * 2];
   }

   public String getKeyName(final int position)
   {
      return (String) mItems[position * 2 + 1];
   }

   @Override
   public int getCount()
   {
      // Each row takes two slots, so the 92 slots give 46 rows.
      return mItems.length / 2;
   }

   @Override
   public Object getItem(final int position)
   {
      // A row's item is its label, not its key code.
      return mItems[position * 2 + 1];
   }

   @Override
   public long getItemId(final int position)
   {
      // Rows carry no distinct id; the position alone identifies an entry.
      return 0;
   }

   @Override
   public View getView(final int position, final View convertView, final ViewGroup parent)
   {
      TextView tv;
      String item;

      // A TextView handed back by the list is reused; otherwise a platform single-line list row is
      // inflated.
      if (convertView == null)
      {
         LayoutInflater inflater = LayoutInflater.from(mContext);
         tv = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
      }
      else
      {
         tv = (TextView) convertView;
      }

      // Labels sit in the odd slots; position 36 reads mItems[73], which is "Left".
      item = (String) mItems[position * 2 + 1];
      tv.setTextColor(Color.BLACK);
      tv.setText(item);

      return tv;
   }
}
