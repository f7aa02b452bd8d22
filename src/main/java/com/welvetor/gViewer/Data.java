/*
 * Keeps a most-recent-first list of saved host entries in the default shared preferences, with
 * each entry's site name, user name, password and port stored under its key plus the suffix S, U,
 * P or I. The list is stored as one newline-joined string under "seq", mirrored in the static seq
 * array and counted under "count". Initialize must run before any other method, since it sets ctx,
 * settings and seq. The getC methods read the first entry, add inserts or moves a key to the
 * front, and remove drops one by index.
 */
package com.welvetor.gViewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class Data {
	public static SharedPreferences settings;
	public static Context ctx;
	public static String[] seq = new String[0];
	public static String RootDir = "/data/data/com.welvetor.gViewer/files/";
	
	private Data()
	{
		//Empty
	}
	
	/**
	 * An empty string returns an empty array, because split on "" would yield one empty element;
	 * "a\nb" gives ["a","b"].
	 */
	public static String[] ssplit(String s, String delimiter)
	{
		if(s.compareTo("")==0) return new String[0];
		return s.split(delimiter);
	}
	
	// Joins the entries, skipping empty ones and repeats of earlier ones
	public static String join(String[] s, String delimiter)
	{
	    StringBuffer buffer = new StringBuffer();
	    // idx counts entries already appended, so the delimiter goes only between them;
	    // ["b","","a","b"] with "\n" yields "b\na".
	    int idx = 0;

	    for(int i=0; i<s.length; i++)
	    {
	    	Boolean found = false;
	    	if(s[i].compareTo("")!=0)
	    	{
	    		for(int j=0; j<i; j++)
	    		{
	    			if(s[i].compareTo(s[j])==0)
	    			{
	    				found = true;
	    				break;
	    			}
	    		}
	    		
	    		if (!found) 
	    		{
	    			if (idx != 0) buffer.append(delimiter);
	    			buffer.append(s[i]);
	    			idx++;
	    		}
	    	}
	    }

	    return buffer.toString();
	}
	
	public static void Initialize(Context context)
	{
		ctx = context;
		RootDir = context.getFilesDir().getPath() + "/";
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		// count is rewritten from the parsed length so that it matches the seq array.
		seq = ssplit(settings.getString("seq", ""), "\n");
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("count", seq.length);
		editor.commit();

		// The sample entry is added only when no entries exist, so removing every entry brings it
		// back on the next Initialize.
		if (getCount() == 0) 
		{
			add("demo.dvr.example", "Sample Camera Hub", "", "", 18083);
		}
		
		// Copies the bundled demo image into the files folder under the sample key's name, only
		// when that file is not already there.
		if(!new File(RootDir + "demo.dvr.example.bmp").exists())
		{
			InputStream ins = context.getResources().openRawResource(R.drawable.demo);
			byte[] buffer = null;
			try {
				int size = ins.available();
				  buffer = new byte[size];
				  ins.read(buffer);
				  ins.close();
			} catch (IOException e) {}
			
			FileOutputStream fos;
			try {
				fos = context.openFileOutput("demo.dvr.example.bmp",Context.MODE_PRIVATE);
				try {
					fos.write(buffer);
					fos.close();
				} catch (IOException e) {}			
			} catch (FileNotFoundException e) {}
		}
	}
	
	public static int getCount()
	{
		return settings.getInt("count", 0);
	}
	
	public static String getCHost()
	{
		// Each getC method answers for seq[0], the most recent entry, and falls back to "" or port
		// 18083 when count is zero.
		return settings.getInt("count", 0)>0 ? seq[0] : "";
	}
	
	public static String getCSiteName()
	{
		return settings.getInt("count", 0)>0 ? settings.getString(seq[0] + "S", "") : "";
	}

	public static void setCSiteName(String k, String s)
	{
		// The write is skipped when the stored value already matches.
		if(settings.getString(k + "S", "").compareTo(s)==0) return;
		SharedPreferences.Editor editor = settings.edit();
		writeString(editor, k + "S", s);
		editor.commit();
	}

	public static String getSiteName(String key)
	{
		return settings.getString(key + "S", "");
	}

	public static String getCUserName()
	{
		return settings.getInt("count", 0)>0 ? settings.getString(seq[0] + "U", "") : "";
	}

	public static String getUserName(String key)
	{
		return settings.getString(key + "U", "");
	}

	public static String getCPassword()
	{
		return settings.getInt("count", 0)>0 ? settings.getString(seq[0] + "P", "") : "";
	}

	public static String getPassword(String key)
	{
		return settings.getString(key + "P", "");
	}
	
	public static int getCPort()
	{
		return settings.getInt("count", 0)>0 ? settings.getInt(seq[0] + "I", 18083) : 18083;
	}

	public static int getPort(String key)
	{
		return settings.getInt(key + "I", 18083);
	}

	public static int select(String key)
	{
		int idx = -1; 
		// Scans only the first count entries and returns -1 when key is absent.
		for(int i=getCount()-1; i>=0; i--)
		{
			if(seq[i].equals(key))
			{
				idx = i;
				break;
			}
		}
		return idx;
	}
	
	public static void remove(Integer idx)
	{
		if(idx>=0 && idx<getCount())
		{
			// Blanking the slot lets join drop it and re-splitting compacts the array; removing
			// index 1 from [a,b,c] gives [a,c] and count 3 becomes 2.
			seq[idx] = "";
			
			seq = ssplit(join(seq,"\n"),"\n");
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("count", getCount() - 1);
			editor.putString("seq", join(seq,"\n"));
			editor.commit();
		}		
	}
	
	public static void writeString(SharedPreferences.Editor e, String k, String s)
	{
		// An empty value removes the key, so the getters then return their "" default.
		if(s.compareTo("")==0) e.remove(k);
		else e.putString(k, s);
	}
	
	public static void add(String key, String SiteName, String UserName, String Password, int Port)
	{
		// An empty key is ignored, since join would drop it from the list.
		if(key.compareTo("")==0) return;
		
		int idx = -1; 
		for(int i=getCount()-1; i>=0; i--)
		{
			if(seq[i].compareTo(key)==0)
			{
				idx = i;
				break;
			}
		}

		if(idx<0)
		{
			// A new key is prepended; adding c to [a,b] gives [c,a,b] and raises count by one.
			seq = ssplit(key + "\n" + join(seq, "\n"), "\n");

			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("count", getCount() + 1);
			writeString(editor, key + "S", SiteName);
			writeString(editor, key + "U", UserName);
			writeString(editor, key + "P", Password);
			editor.putInt(key + "I", Port);
			editor.putString("seq", join(seq, "\n"));
			editor.commit();			
		}
		else
		{
			// An existing key moves to the front by shifting earlier entries down one slot; key c
			// in [a,b,c] gives [c,a,b] with count unchanged.
			for(int i=idx; i>=1; i--)
			{
				seq[i] = seq[i-1];
			}
			seq[0] = key;

			SharedPreferences.Editor editor = settings.edit();
			writeString(editor, key + "S", SiteName);
			writeString(editor, key + "U", UserName);
			writeString(editor, key + "P", Password);
			editor.putInt(key + "I", Port);
			editor.putString("seq", join(seq, "\n"));
			editor.commit();			
		}
	}
}
