/*
 * Dialog built on AlertDialog that shows an HTML-formatted message in an inflated layout whose
 * font size comes from MyAppUtils. A type constant picks the title and icon, or they are passed in
 * directly, and an OK button is added unless the default button is NO_BUTTON. The button setters
 * upper-case their labels and remember the title and listener of the button chosen as default.
 * Button icons and text sizes are applied in onStart, once the buttons exist.
 */
package sk.quadevio.android.nca;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class MyDialog extends AlertDialog {

    /**
     * Lies outside the DialogInterface button ids, so passing it as the default button stops the
     * automatic OK button.
     */
    public static final int NO_BUTTON = -100;
    public static final int TYPE_INFO = 0;
    public static final int TYPE_WARNING = 1;
    public static final int TYPE_QUESTION = 2;
    public static final int TYPE_NO_TITLE = 3;
    /**
     * Button id to drawable resource id, applied in onStart.
     */
    private final HashMap<Integer, Integer> buttonsIcon = new HashMap<>();
    private TextView txtMessage;
    private int defaultButton;
    private DialogInterface.OnClickListener defaultButtonListener;
    private String defaultButtonTitle;
    private Button btnDefault;

    public MyDialog(Context context, String message, int type, int defaultButton) {
        super(context);

        // A type outside the four constants calls no initialize, so no message view exists and no
        // OK button is added.
        switch (type) {
            case TYPE_INFO:
                initialize(context, message, R.string.info, R.drawable.ic_info, defaultButton);
                break;

            case TYPE_WARNING:
                initialize(context, message, R.string.warning, R.drawable.ic_warning, defaultButton);
                break;

            case TYPE_QUESTION:
                initialize(context, message, R.string.question, R.drawable.ic_ask, defaultButton);
                break;

            case TYPE_NO_TITLE:
                // A title and icon of -1 make initialize skip setTitle and setIcon.
                initialize(context, message, -1, -1, defaultButton);
                break;
        }
    }

    public MyDialog(Context context, String message, int title, int icon, int defaultButton) {
        super(context);
        initialize(context, message, title, icon, defaultButton);
    }

    public MyDialog(Context context, int type) {
        this(context, null, type, BUTTON_POSITIVE);
    }

    public MyDialog(Context context, String message, int type) {
        this(context, message, type, BUTTON_POSITIVE);
    }

    /**
     * Cannot be dismissed by a touch outside or by the back key. No message view is inflated, so
     * setMessage cannot be used on a dialog built this way.
     */
    public MyDialog(Context context, View customView) {
        super(context);

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        setView(customView);
    }

    private void initialize(Context context, String message, int title, int icon,
                            int defaultButton) {

        // Stored before setPositiveButton below, so that if the default is BUTTON_POSITIVE the OK
        // title and listener are recorded.
        this.defaultButton = defaultButton;

        if (title != -1) {
            setTitle(context.getText(title));
        }

        if (icon != -1) {
            setIcon(icon);
        }

        // Must come before setMessage, which writes into the txtMessage view that createView
        // assigns; a null message becomes an empty string because setMessage calls toString.
        setView(createView(context));
        setMessage(message == null ? "" : message);

        if (defaultButton != NO_BUTTON) {
            // With no listener, a click on OK only dismisses the dialog.
            this.setPositiveButton(context.getText(R.string.ok), null);
        }
    }

    private View createView(Context context) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.dialog_layout, null);

        txtMessage = root.findViewById(R.id.message);
        txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, MyAppUtils.getDialogTextFontSize());

        return root;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the fullscreen flag on the dialog's window, so the status bar is hidden while the
        // dialog shows.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // getButton returns buttons only after the dialog has been created, which is why lookup
        // and styling happen here and not in the setters.
        btnDefault = getButton(this.defaultButton);

        // Each id given to setButtonIcon must belong to a button that was set, otherwise getButton
        // returns null here.
        for (Map.Entry<Integer, Integer> button : buttonsIcon.entrySet()) {

            Drawable icon = getContext().getResources().getDrawable(button.getValue());

            Button btn = getButton(button.getKey());
            btn.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }

        // Each of the three buttons is resized only if it exists.
        if (getButton(BUTTON_POSITIVE) != null) {
            getButton(BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    MyAppUtils.getDialogButtonFontSize());
        }
        if (getButton(BUTTON_NEUTRAL) != null) {
            getButton(BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    MyAppUtils.getDialogButtonFontSize());
        }
        if (getButton(BUTTON_NEGATIVE) != null) {
            getButton(BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    MyAppUtils.getDialogButtonFontSize());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public MyDialog setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {

        // The label is upper-cased, e.g. "Ok" becomes "OK"; text must not be null.
        setButton(BUTTON_POSITIVE, text.toString().toUpperCase(), listener);

        if (defaultButton == BUTTON_POSITIVE) {
            defaultButtonTitle = text.toString().toUpperCase();
            defaultButtonListener = listener;
        }
        return this;
    }

    public MyDialog setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {

        setButton(BUTTON_NEGATIVE, text.toString().toUpperCase(), listener);

        if (defaultButton == BUTTON_NEGATIVE) {
            defaultButtonTitle = text.toString().toUpperCase();
            defaultButtonListener = listener;
        }
        return this;
    }

    public MyDialog setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {

        setButton(BUTTON_NEUTRAL, text.toString().toUpperCase(), listener);

        if (defaultButton == BUTTON_NEUTRAL) {
            defaultButtonTitle = text.toString().toUpperCase();
            defaultButtonListener = listener;
        }
        return this;
    }

    /**
     * Sends the text to the custom TextView in place of AlertDialog's own message, parsing it as
     * HTML so tags like <b> are rendered and a literal < must be escaped. Needs txtMessage, so
     * only dialogs built through initialize can use it.
     */
    @Override
    public void setMessage(CharSequence message) {
        txtMessage.setText(Html.fromHtml(message.toString()));
    }

    /**
     * Only stores the mapping; the icon appears at the next onStart.
     */
    public void setButtonIcon(int buttonId, int resourceId) {
        buttonsIcon.put(buttonId, resourceId);
    }

}
