/*
 * Builds a NumberPicker as the whole content of an AlertDialog and wires OK and Cancel buttons to
 * it. The picker is captured by the OK handler, which reads its value when the button is pressed.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

/**
 * A dialog that lets the user pick a whole number between min and max. The listener is called
 * only when the choice is confirmed with OK.
 */
public class NumberSelectionDialog extends AlertDialog
{
    public interface OnValueSetListener
    {
        void onValueSet(NumberPicker picker, int value);
    }

    /**
     * A start value outside [min, max] is moved to the nearest bound.
     */
    public NumberSelectionDialog(Context context, String title, int min, int max, int value, final OnValueSetListener listener)
    {
        super(context);
        setTitle(title);

        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // The start value is clamped before it is set: with min 1 and max 10, a value of 15 starts
        // at 10 and -3 starts at 1.
        picker.setValue(Math.max(min, Math.min(max, value)));
        // Scrolling stops at the ends instead of jumping from max back to min.
        picker.setWrapSelectorWheel(false);
        setView(picker);

        setButton(BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Clearing the focus commits a value typed into the picker's text field.
                picker.clearFocus();
                // A null listener is allowed; OK then only closes the dialog.
                if (listener != null)
                    listener.onValueSet(picker, picker.getValue());
                dialog.dismiss();
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel never calls the listener.
                dialog.dismiss();
            }
        });
    }
}
