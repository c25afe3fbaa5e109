/*
 * initialize walks the activity's view tree once and gives every view except text fields a touch
 * listener that calls hideKeyboard. hideKeyboard asks the input method manager to hide the soft
 * keyboard for the window of the focused view.
 */
package ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Soft keyboard handling for the screens.
 */
public final class UiHelper
{
    private UiHelper()
    {
    }

    /**
     * Makes a touch on any part of the screen that is not a text field hide the keyboard.
     */
    public static void initialize(final Activity activity)
    {
        // Views added after this call get no listener, so it must be called once the content view
        // is in place.
        hideKeyboardOnTouch(activity, activity.getWindow().getDecorView());
    }

    private static void hideKeyboardOnTouch(final Activity activity, View view)
    {
        if (!(view instanceof EditText))
        {
            // This replaces any touch listener the view already had.
            view.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    hideKeyboard(activity);
                    // Returning false leaves the touch unconsumed, so clicks and scrolling still
                    // work.
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                hideKeyboardOnTouch(activity, group.getChildAt(i));
        }
    }

    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;

        View view = activity.getCurrentFocus();
        // With no focused view, the decor view's window token is used, which targets the same
        // window.
        if (view == null)
            view = activity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
