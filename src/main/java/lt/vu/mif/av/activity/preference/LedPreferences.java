/*
 * Declares the app's stored settings with their default values; the application-default scope
 * keeps them in the same default shared preferences the settings screen writes to, and numeric
 * settings are held as strings.
 */
package lt.vu.mif.av.activity.preference;

import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultString;
import com.googlecode.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.APPLICATION_DEFAULT)
public interface LedPreferences {
    @DefaultString("6400")
    String defaultCTT();

    @DefaultString("0")
    String defaultUVShift();

    @DefaultString("0.5")
    String defaultWeight();

    /**
     * No default is annotated here; LedPreferences_ falls back to an empty string.
     */
    String address();

    @DefaultString("50")
    String maxDamage();

    @DefaultString("")
    String area();

    @DefaultString("49.16")
    String redDamage();
    @DefaultString("90.45")
    String amberDamage();
    @DefaultString("131.82")
    String greenDamage();
    @DefaultString("317.19")
    String blueDamage();

    @DefaultBoolean(true)
    boolean isLimitDamage();
}
