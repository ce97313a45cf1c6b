/*
 * Builds a context wrapper whose configuration uses a given language code, choosing the locale API
 * by platform level; an empty code leaves the context unchanged.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper (Context base) {
        super(base);
    }
    public static ContextWrapper wrapWithLocale(Context context, String language) {

        // Apply the given language to the context's configuration
        Configuration config = null;

        config = context.getResources().getConfiguration();
        // An empty code skips every change, including the process-wide default locale.
        if (language.equals(""))
            return new LocaleContextWrapper(context);
        else {
            Locale locale = new Locale(language);
            // This sets the default locale for the whole process, not only for the returned
            // context.
            Locale.setDefault(locale);

            // From API 24 both the primary locale and the locale list are set; older levels only
            // have the single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setLocaleApi24(config, locale);
            } else {
                setLegacyLocale(config, locale);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLayoutDirection(locale);
                // From API 17 a new context is created from the changed configuration, which also
                // carries the locale's text direction; older levels update the base context's
                // resources in place instead.
                context = context.createConfigurationContext(config);
            } else {
                context.getResources().updateConfiguration(config, context
                        .getResources().getDisplayMetrics());
            }
        }

        return new LocaleContextWrapper(context);
    }

    @SuppressWarnings("deprecation")
    public static void setLegacyLocale(Configuration config, Locale locale) {
        config.locale = locale;
    }


    @TargetApi(Build.VERSION_CODES.N)
    public static void setLocaleApi24(Configuration config, Locale locale) {
        config.setLocale(locale);
        config.setLocales(new LocaleList(locale));
    }
}
