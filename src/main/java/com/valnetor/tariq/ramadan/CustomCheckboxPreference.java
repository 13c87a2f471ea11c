/*
 * Checkbox preference whose title can wrap over several lines. After the base class binds the row,
 * the title view is looked up and its single-line mode is turned off. The four constructors only
 * pass their arguments to the base class.
 */
package com.valnetor.tariq.ramadan;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        // Runs first so the title is already bound before its line mode changes.
        super.onBindViewHolder(holder);

        TextView textView = (TextView)holder.findViewById(android.R.id.title);
        // findViewById returns null when the row layout has no view with the standard title id, so
        // that case is skipped.
        if (textView != null)
        {
            textView.setSingleLine(false);
        }
    }

}
