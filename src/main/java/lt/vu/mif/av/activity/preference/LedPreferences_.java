/*
 * Gives typed access to the settings declared in LedPreferences, kept in the context's default
 * shared preferences. Each reader method wraps one key with the same default the interface
 * annotates, and edit() returns an editor whose methods name the same keys for writing. The key
 * strings must equal those used by the preference XML and LauncherActivity; a mismatch makes reads
 * fall back to defaults and miss what the screen saved.
 */
package lt.vu.mif.av.activity.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.EditorHelper;
import com.googlecode.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefField;

public final class LedPreferences_
        extends SharedPreferencesHelper
{


    /**
     * Using the default shared preferences means values saved by the settings screen and values
     * read here come from one store.
     */
    public LedPreferences_(Context context) {
        super(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public LedPreferencesEditor_ edit() {
        return new LedPreferencesEditor_(getSharedPreferences());
    }

    /**
     * Each call builds a fresh field for its key, and the value is read when get() is called, so
     * it reflects the latest save.
     */
    public StringPrefField address() {
        return stringField("address", "");
    }


    public StringPrefField amberDamage() {
        return stringField("amberDamage", "90.45");
    }


    public StringPrefField area() {
        return stringField("area", "");
    }


    public StringPrefField blueDamage() {
        return stringField("blueDamage", "317.19");
    }


    public StringPrefField defaultCTT() {
        return stringField("defaultCTT", "6400");
    }


    public StringPrefField defaultUVShift() {
        return stringField("defaultUVShift", "0");
    }


    public StringPrefField defaultWeight() {
        return stringField("defaultWeight", "0.5");
    }


    public StringPrefField greenDamage() {
        return stringField("greenDamage", "131.82");
    }


    /**
     * The only boolean setting; its default true keeps the presentation check in LauncherActivity
     * active until the user turns it off.
     */
    public BooleanPrefField isLimitDamage() {
        return booleanField("isLimitDamage", true);
    }


    public StringPrefField maxDamage() {
        return stringField("maxDamage", "50");
    }


    public StringPrefField redDamage() {
        return stringField("redDamage", "49.16");
    }

    /**
     * Writer for the same keys; the self type parameter lets each field's write return this
     * editor, so several writes can be chained before they are applied.
     */
    public static final class LedPreferencesEditor_
            extends EditorHelper<LedPreferencesEditor_>
    {


        /**
         * Package-private, so editors come from edit(), which hands over this helper's store.
         */
        LedPreferencesEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<LedPreferencesEditor_> address() {
            return stringField("address");
        }


        public StringPrefEditorField<LedPreferencesEditor_> amberDamage() {
            return stringField("amberDamage");
        }


        public StringPrefEditorField<LedPreferencesEditor_> area() {
            return stringField("area");
        }


        public StringPrefEditorField<LedPreferencesEditor_> blueDamage() {
            return stringField("blueDamage");
        }


        public StringPrefEditorField<LedPreferencesEditor_> defaultCTT() {
            return stringField("defaultCTT");
        }


        public StringPrefEditorField<LedPreferencesEditor_> defaultUVShift() {
            return stringField("defaultUVShift");
        }


        public StringPrefEditorField<LedPreferencesEditor_> defaultWeight() {
            return stringField("defaultWeight");
        }


        public StringPrefEditorField<LedPreferencesEditor_> greenDamage() {
            return stringField("greenDamage");
        }


        public BooleanPrefEditorField<LedPreferencesEditor_> isLimitDamage() {
            return booleanField("isLimitDamage");
        }


        public StringPrefEditorField<LedPreferencesEditor_> maxDamage() {
            return stringField("maxDamage");
        }


        public StringPrefEditorField<LedPreferencesEditor_> redDamage() {
            return stringField("redDamage");
        }

    }

}
