/*
 * Builds short toasts with a custom layout whose text size follows the dialog font setting; the
 * caller still has to show the returned toast. The MyMessage form also plays the message's sound
 * and applies its params before reading its text.
 */
package sk.quadevio.android.nca;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MyToast extends Toast {

    public MyToast(Context context) {
        super(context);
    }

    public static Toast makeText(Context context, CharSequence textToast) {

        Toast toast = new Toast(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.toast, null);

        TextView message = root.findViewById(R.id.txtMessage);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, MyAppUtils.getDialogTextFontSize());
        message.setText(textToast);

        toast.setView(root);
        toast.setDuration(Toast.LENGTH_SHORT);

        return toast;
    }

    public static Toast makeText(Context context, int resId) {
        return MyToast.makeText(context, context.getText(resId));
    }

    public static Toast makeText(Context context, MyApp.MyMessage message) {
        return makeText(context, message, null);
    }

    public static Toast makeText(Context context, MyApp.MyMessage message, String[] params) {

        // The sound is posted at once with the message's loop count, before the toast is built.
        MyAppSoundUtils.playSound(message, 0, message.getLoop(), 1);

        if (params != null) {
            // Params are stored before getMessage is read, so the text is taken after they are
            // set.
            message.setParams(params);
        }

        return MyToast.makeText(context, message.getMessage());
    }
}
