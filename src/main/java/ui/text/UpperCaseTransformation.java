/*
 * Upper-cases the displayed form of text using the locale taken from the Context at construction,
 * and ignores focus changes.
 */
package ui.text;

import androidx.annotation.RestrictTo;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

/**
 * Transforms CharSequence into its upper-case representation according to provided {@link Locale}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class UpperCaseTransformation implements TransformationMethod {
    /**
     * Read once in the constructor, so a later configuration locale change does not reach an
     * existing instance.
     */
    private Locale locale;

    public UpperCaseTransformation(Context context) {
        locale = context.getResources().getConfiguration().locale;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // Null stays null. toString() drops any spans before upper-casing, and for some characters
        // the result can be longer than the source.
        return source != null ? source.toString().toUpperCase(locale) : null;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {}
}
