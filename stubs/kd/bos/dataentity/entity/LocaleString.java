/* Stand-in for the platform's multi-language text: one text a language code, such as en_US. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Locale;

public class LocaleString extends HashMap<String, String> {

    /** The text in the current language, which this stand-in takes from the JVM's default locale. */
    public String getLocaleValue() {
        return get(Locale.getDefault().toString());
    }
}
