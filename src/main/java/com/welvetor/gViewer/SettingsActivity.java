/*
 * Lets the user browse, pick, add, edit and delete the entries held in Data, swapping one window
 * between a ListView of entries and the setedit form. The static editMode drives both title
 * buttons and the adapter: 0 is browsing, 1 is the form editing the selected entry, 2 is the list
 * with delete buttons, and 3 is the form for a new entry. Row clicks change the static selected
 * index only while browsing, and the right button reads that index to choose between opening the
 * edit form and entering delete mode. Saving from the form calls Data.add, puts the list back and
 * calls notifyDataSetChanged so every row rebinds.
 */
package com.welvetor.gViewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class SettingsActivity extends Activity {

    /**
     * Static so EfficientAdapter, a static nested class, can read it in getView when deciding
     * whether rows show their delete button; onCreate resets it to 0.
     */
    private static int editMode;
    /**
     * Index into Data.seq of the highlighted row, or -1 for none; onCreate does not reset it, so a
     * value left by an earlier instance stays until a save or an exit clears it.
     */
    public static int selected = -1;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ListView lv;
    private TextView titleView;
	private EditText hostEdit;
	private EditText unameEdit;
	private EditText passEdit;

	private CheckBox guestCheck;

    /**
     * Static so the delete listener inside each row, which has no outer instance, can call
     * notifyDataSetChanged on it.
     */
    static EfficientAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        adapter = new EfficientAdapter(this);

		Util.setFullscreenTitle(this);
		
		// The custom title must be requested before any content view is set, which is why this
		// comes before the first setContentView; its layout is supplied once the content is in
		// place.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
      
        // Kept in a field so the save paths can put this same list, with its adapter, back through
        // setContentView instead of building a new one.
        lv = new ListView(this);
    	lv.setBackgroundColor(Color.WHITE);
        lv.setAdapter(adapter); 
        setContentView(lv);

        editMode = 0;

		// The title buttons come from this layout, which belongs to the window decor rather than
		// the content, so they keep working while setContentView swaps the form in and out.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);
        lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the selected row again clears the selection back to -1; in any other
				// mode taps are ignored.
				if (editMode == 0) {
					if (selected == position) selected = -1;
					else selected = position;
					adapter.notifyDataSetChanged();					
				}
			}        	
        });
        
        leftButton = (ImageButton)findViewById(R.id.LeftButton);
        // In mode 0 this button closes the screen, in modes 1 and 3 it saves the form, and in mode
        // 2 it opens a blank form for a new entry.
        leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				if (editMode == 0) {
					// Passes the selected entry's own stored values back to Data.add before
					// finishing.
					if (selected >= 0) {
						Data.add(Data.seq[selected], Data.getSiteName(Data.seq[selected]), Data.getUserName(Data.seq[selected]), Data.getPassword(Data.seq[selected]), 18083);
					}
					selected = -1;
					finish();
				}
				else if (editMode == 1) {
					// Hides the soft keyboard, since the form is about to be replaced by the list.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(hostEdit.getApplicationWindowToken(), 0);
					
					if (selected >= 0) {
						// The host field holds the entry's key from Data.seq, so a changed host is
						// not overwritten in place: the old entry is removed by index and a new
						// one added with an empty site name. For example, key X edited to Y
						// removes X and adds Y; an unchanged key keeps its site name and takes
						// only the new user name and password.
						if (Data.seq[selected].compareTo(hostEdit.getText().toString()) != 0) {
							Data.remove(selected);
							Data.add(hostEdit.getText().toString(), "", unameEdit.getText().toString(), passEdit.getText().toString(), 18083);
						}
						else Data.add(Data.seq[selected], Data.getSiteName(Data.seq[selected]), unameEdit.getText().toString(), passEdit.getText().toString(), 18083);
					}
					else Data.add(hostEdit.getText().toString(), "", unameEdit.getText().toString(), passEdit.getText().toString(), 18083);
					
					// Clearing the selection before notifyDataSetChanged lets the rebound rows
					// drop the grey highlight.
					selected = -1;

					// The form hid the right button, so it must be shown again for the list.
					rightButton.setVisibility(View.VISIBLE);
					
					editMode = 0;					
				    setContentView(lv);
					leftButton.setBackgroundResource(R.drawable.returnb);
					rightButton.setBackgroundResource(R.drawable.editb);

					adapter.notifyDataSetChanged();

				}
				else if (editMode == 3) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(hostEdit.getApplicationWindowToken(), 0);
					
					if (selected >= 0) {
						Data.add(Data.seq[selected], Data.getSiteName(Data.seq[selected]), unameEdit.getText().toString(), passEdit.getText().toString(), 18083);
					}
					else Data.add(hostEdit.getText().toString(), "", unameEdit.getText().toString(), passEdit.getText().toString(), 18083);
					selected = -1;

					rightButton.setVisibility(View.VISIBLE);
					
					// The entry was added from delete mode, so the screen returns there with the
					// add and done icons rather than to browsing.
					editMode = 2;					
				    setContentView(lv);
					leftButton.setBackgroundResource(R.drawable.add);
					rightButton.setBackgroundResource(R.drawable.done);

					adapter.notifyDataSetChanged();

				}
				else if (editMode == 2) {
					// Builds the blank form for a new entry; the listeners must be attached each
					// time because setContentView inflates fresh views.
					setContentView(R.layout.setedit);
					
					hostEdit = (EditText)findViewById(R.id.host);
					unameEdit = (EditText)findViewById(R.id.username);
					passEdit = (EditText)findViewById(R.id.password);
					guestCheck = (CheckBox)findViewById(R.id.guest);
					titleView = (TextView)findViewById(R.id.titletxt);
					
					unameEdit.addTextChangedListener(new TextWatcher() {

						@Override
						public void afterTextChanged(Editable arg0) {
							// Keeps the guest box in step with the user name: empty means guest,
							// any text means not guest.
							if (arg0.toString().length() == 0) {
								guestCheck.setChecked(true);
							}
							else guestCheck.setChecked(false);
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
							
						}

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							
						}
					});
					
					guestCheck.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View arg0) {
							// Checking guest clears both credentials, and unchecking leaves them
							// as they are; clearing the user name also fires the watcher above,
							// which keeps the box checked.
							if (guestCheck.isChecked()) {
								unameEdit.setText("");
								passEdit.setText("");
							}
							
						}
				    });
					
					// The key action is not checked, so both the down and up events of Enter are
					// consumed; Enter moves focus from host to user name to password.
					hostEdit.setOnKeyListener(new OnKeyListener() {
						@Override
						public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
							boolean ret = false;
							
							if (keyCode == KeyEvent.KEYCODE_ENTER) {
								unameEdit.requestFocus();
								ret = true;
							}
							return ret;
						}
					});
					
					unameEdit.setOnKeyListener(new OnKeyListener() {
						@Override
						public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
							boolean ret = false;
							
							if (keyCode == KeyEvent.KEYCODE_ENTER) {
								passEdit.requestFocus();
								ret = true;
							}
							return ret;
						}
					});
					
					passEdit.setOnKeyListener(new OnKeyListener() {
						@Override
						public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
							boolean ret = false;
							
							// Enter in the password field is consumed with no action, so the key
							// goes no further.
							if (keyCode == KeyEvent.KEYCODE_ENTER) {
								ret = true;
							}
							return ret;
						}
					});
					
					leftButton.setBackgroundResource(R.drawable.returnb);
					// Hidden while the form is up, so only the left button leaves it.
					rightButton.setVisibility(View.INVISIBLE);
					
					// Mode 3 marks the form as a new entry for the left button's save path.
					editMode = 3;
					
					titleView.setText("");
					
					hostEdit.setText("");
					
					unameEdit.setText("");
					passEdit.setText("");
					guestCheck.setChecked(true);
					hostEdit.requestFocus();
				}
					
			}
        	
        });
        
        rightButton = (ImageButton)findViewById(R.id.RightButton);
        // While browsing, this opens the edit form when a row is selected and otherwise enters
        // delete mode; in modes 1 and 2 it goes back to browsing.
        rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (editMode == 0) {
					if (selected >= 0) {
						// The same form setup as for a new entry, but filled from the selected
						// entry and marked as mode 1.
						setContentView(R.layout.setedit);
						hostEdit = (EditText)findViewById(R.id.host);
						unameEdit = (EditText)findViewById(R.id.username);
						passEdit = (EditText)findViewById(R.id.password);
						guestCheck = (CheckBox)findViewById(R.id.guest);
						titleView = (TextView)findViewById(R.id.titletxt);

						leftButton.setBackgroundResource(R.drawable.returnb);
						rightButton.setVisibility(View.INVISIBLE);
						
						unameEdit.addTextChangedListener(new TextWatcher() {

							@Override
							public void afterTextChanged(Editable arg0) {
								if (arg0.toString().length() == 0) {
									guestCheck.setChecked(true);
								}
								else guestCheck.setChecked(false);
							}

							@Override
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {
								
							}

							@Override
							public void onTextChanged(CharSequence s, int start,
									int before, int count) {
								
							}
						});
						
						guestCheck.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View arg0) {
								if (guestCheck.isChecked()) {
									unameEdit.setText("");
									passEdit.setText("");
								}
								
							}
					    });
						
						hostEdit.setOnKeyListener(new OnKeyListener() {
							@Override
							public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
								boolean ret = false;
								
								if (keyCode == KeyEvent.KEYCODE_ENTER) {
									unameEdit.requestFocus();
									ret = true;
								}
								return ret;
							}
						});
						
						unameEdit.setOnKeyListener(new OnKeyListener() {
							@Override
							public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
								boolean ret = false;
								
								if (keyCode == KeyEvent.KEYCODE_ENTER) {
									passEdit.requestFocus();
									ret = true;
								}
								return ret;
							}
						});
						
						passEdit.setOnKeyListener(new OnKeyListener() {
							@Override
							public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
								boolean ret = false;
								
								if (keyCode == KeyEvent.KEYCODE_ENTER) {
									ret = true;
								}
								return ret;
							}
						});
						
						editMode = 1;
						
						// The title shows the stored site name, and the host field shows the key
						// from Data.seq.
						titleView.setText(Data.getSiteName(Data.seq[selected]));
						
						hostEdit.setText(Data.seq[selected]);
						
						unameEdit.setText(Data.getUserName(Data.seq[selected]));
						passEdit.setText(Data.getPassword(Data.seq[selected]));
						// Guest starts checked exactly when the stored user name is empty.
						if ("".equals(Data.getUserName(Data.seq[selected]))) guestCheck.setChecked(true);
						else guestCheck.setChecked(false);
						unameEdit.requestFocus();
					}
					else {
						// With no selection, delete mode starts, and getView then shows each row's
						// delete button.
						editMode = 2;
						leftButton.setBackgroundResource(R.drawable.add);
						rightButton.setBackgroundResource(R.drawable.done);
						adapter.notifyDataSetChanged();
					}
				}
				else if (editMode == 2) {
					// Leaving delete mode; notifyDataSetChanged makes every row hide its delete
					// button again.
					editMode = 0;
					leftButton.setBackgroundResource(R.drawable.returnb);
					rightButton.setBackgroundResource(R.drawable.edit);
					adapter.notifyDataSetChanged();
				}
				else if (editMode == 1) {
					editMode = 0;
					leftButton.setBackgroundResource(R.drawable.returnb);
					rightButton.setBackgroundResource(R.drawable.edit);
					adapter.notifyDataSetChanged();
				}
				// This is a separate if, not part of the chain above, but no earlier branch sets
				// mode 3, so it runs only when the mode was already 3.
				if (editMode == 3) {
					editMode = 2;
					leftButton.setBackgroundResource(R.drawable.add);
					rightButton.setBackgroundResource(R.drawable.done);
					adapter.notifyDataSetChanged();
				}
			}          	
        });
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed, so the screen is left only through the left button while browsing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Supplies one row per Data entry, reading Data.seq by position and the static editMode and
	 * selected on every bind.
	 */
	static class EfficientAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	    private Context context;
	    
	    public EfficientAdapter(Context context) {
            // Cache the LayoutInflater to avoid asking for a new one each time.
	    	mInflater = LayoutInflater.from(context);
	    	this.context = context;
	    }

        /**
         * The number of items in the list is the number of stored sites.
         *
         * @see android.widget.ListAdapter#getCount()
         */
	    public int getCount() {
	    	return Data.getCount();
	    }
        /**
         * Returns the index itself as the item.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
	    public Object getItem(int position) {
	    	// Returns the boxed position; callers get no entry data from it.
	    	return position;
	    }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
	    public long getItemId(int position) {
            return position;
	    }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
	    public View getView(final int position, View convertView, ViewGroup par) {
            // A ViewHolder keeps references to children views to avoid
            // unnecessary calls to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is
            // no need to re-inflate it.
            if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.my, null);

                    // Creates a ViewHolder and stores references to the
                    // children views we want to bind data to.
                    holder = new ViewHolder();
                    holder.back = (ImageView)convertView.findViewById(R.id.backv);
                    holder.text1 = (TextView)convertView.findViewById(R.id.text1);
                    holder.text2 = (TextView)convertView.findViewById(R.id.text2);
                    holder.icon1 = (ImageView)convertView.findViewById(R.id.icon1);
                    holder.icon2 = (ImageButton)convertView.findViewById(R.id.icon2);

                    convertView.setTag(holder);
            } else {
                    // Get the ViewHolder back to get fast access to the child views.
                    holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            holder.pos = position;
            // The first line shows the site name and the second line shows the key itself.
            holder.text1.setText(Data.getSiteName(Data.seq[position]));
            holder.text2.setText(Data.seq[position]);
            // A thumbnail is looked up as RootDir plus key plus .bmp; if the file is missing, the
            // icon is set INVISIBLE, which keeps its space in the row.
            if ((new File(Data.RootDir + Data.seq[position] + ".bmp")).exists()) {
            	holder.icon1.setImageBitmap(BitmapFactory.decodeFile(Data.RootDir + Data.seq[position] + ".bmp"));
            	holder.icon1.setVisibility(View.VISIBLE);
            }
            else {            	
            	holder.icon1.setVisibility(View.INVISIBLE);
            }
            
            if (editMode == 2) holder.icon2.setVisibility(View.VISIBLE);
            else holder.icon2.setVisibility(View.INVISIBLE);
            
            // The selected row is grey; the others alternate by position, so position 3 (odd) is
            // white and position 4 is light blue.
            if (position == selected) holder.back.setBackgroundColor(0xffc0c0c0);
            else if (position % 2 == 1) holder.back.setBackgroundColor(Color.WHITE);
            else holder.back.setBackgroundColor(0xffe5f3ff);
            
            // Set on every bind so a recycled row deletes the entry for its current position, not
            // the one it first showed.
            holder.icon2.setOnClickListener(new OnClickListener() {
            	@Override
				public void onClick(View arg0) {
					// Removes by index, so every later entry shifts up one; the rebind then gives
					// each row its new position.
					Data.remove(position);
					adapter.notifyDataSetChanged();
				}

            });

            return convertView;
	    }        
	}
}
