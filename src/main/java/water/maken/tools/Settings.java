/*
 * Wraps the default SharedPreferences in a process-wide singleton whose preferences, resources and
 * context live in static fields. Getters and setters take either a literal key or a string
 * resource id, which Resources resolves to the key name, so both forms address the same entry.
 * Every write uses commit, which saves synchronously before returning.
 */
package water.maken.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import water.maken.EmozioniApplication;

public class Settings
{
    private static Settings istance;
    private static SharedPreferences sharedPreferences;
    private static Resources resources;
    private static Context context;

    private Settings() {

    }

    /**
     * The first call that sets all three fields wins; later calls return without switching
     * context.
     */
    public static void init(Context cxt)
    {
        if(context != null && resources!=null && sharedPreferences!=null)
            return;

        context = cxt;
        resources = context.getResources();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * This form never calls init, so it relies on init or the no-argument getIstance having filled
     * the static fields earlier.
     */
    @Deprecated
    public static Settings getIstance(Context cxt)
    {
        if(istance!=null && sharedPreferences!=null)
            return istance;

        istance = new Settings();
        return istance;
    }

    /**
     * Lazily creates the instance and initializes it from the application context, so code without
     * a Context can use it.
     */
    public static Settings getIstance() {
        if(istance!=null && sharedPreferences!=null)
            return istance;

        istance = new Settings();
        init(EmozioniApplication.getContext());
        return istance;
    }

    public String getString(int key,String default_val)
    {
        return sharedPreferences.getString(resources.getString(key),default_val);
    }

    public String getString(String key,String default_val)
    {
        return sharedPreferences.getString(key,default_val);
    }

    /**
     * The default is itself a string resource id, resolved on every call even when the key exists.
     */
    public String getString(int key,int default_val_id)
    {
        return sharedPreferences.getString(resources.getString(key),resources.getString(default_val_id));
    }

    public long getLong(int key,long default_val)
    {
        return sharedPreferences.getLong(resources.getString(key),default_val);
    }

    public void setLong(int key,long value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(resources.getString(key),value);
        // commit writes to disk before returning, unlike apply.
        editor.commit();
    }

    public void setInt(String key,int value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key,value);
        editor.commit();
    }

    public void setInt(int key,int value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(resources.getString(key),value);
        editor.commit();
    }

    /**
     * Clears every key in the default preferences, including the notification counters and the
     * muted-post list stored through this class.
     */
    public void clearAllSettings()
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    public boolean getBoolean(int key,boolean default_val)
    {
        return sharedPreferences.getBoolean(resources.getString(key),default_val);
    }

    public boolean getBoolean(String key,boolean default_val)
    {
        return sharedPreferences.getBoolean(key,default_val);
    }

    /**
     * The default comes from a boolean resource rather than a literal.
     */
    public boolean getBoolean(int key,int default_val_id)
    {
        return sharedPreferences.getBoolean(resources.getString(key),resources.getBoolean(default_val_id));
    }

    public int getInt(int key,int default_val)
    {
        return sharedPreferences.getInt(resources.getString(key),default_val);
    }

    public int getInt(String key,int default_val)
    {
        return sharedPreferences.getInt(key,default_val);
    }

    public String getDefaultString(int id)
    {
        return resources.getString(id);
    }

    public int getDefaultInt(int id)
    {
        return resources.getInteger(id);
    }

    public void setBoolean(String key,boolean value)
    {
        SharedPreferences.Editor editor  = sharedPreferences.edit();
        editor.putBoolean(key,value);
        editor.commit();
    }

    public void setBoolean(int key,boolean value)
    {
        SharedPreferences.Editor editor  = sharedPreferences.edit();
        editor.putBoolean(context.getResources().getString(key),value);
        editor.commit();
    }

    public void removeKey(String key)
    {
        SharedPreferences.Editor editor  = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public void setString(String key,String value)
    {
        SharedPreferences.Editor editor  = sharedPreferences.edit();
        editor.putString(key,value);
        editor.commit();
    }

    public void setString(int key,String value)
    {
        SharedPreferences.Editor editor  = sharedPreferences.edit();
        editor.putString(context.getResources().getString(key),value);
        editor.commit();
    }

}
