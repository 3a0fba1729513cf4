/*
 * Builds the main menu page: a grid of twelve buttons that open other pages, start a break, show
 * help or send two event messages. onCreatePage inflates the layout, maps each button to an
 * integer key, sizes the buttons from the screen, and sets icons and click handlers according to
 * MyApp.mEncryption permissions. setIconOn, setIconOff, setIconDenied and setEnabled later change
 * a button by that same key. Dialogs are built on request through onCreateDialog, and the
 * break-start dialog chains into the break-stop one. onFinish empties the shared maps, after which
 * the key-based setters find no button and do nothing.
 */
package sk.quadevio.android.nca.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.HashMap;

import sk.quadevio.android.nca.IBindServiceActivity;
import sk.quadevio.android.nca.IMainActivity;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyDialog;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.activities.MainActivity;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import sk.quadevio.android.nca.service.MyLog;

public class PageMenu extends MyPage {

    // keys are page ids; negative keys are action buttons without a page
    private final HashMap<Integer, Button> buttons;
    /**
     * The three icon tables share the same eight page keys and hold one drawable variant each; a
     * setter reads the button and the drawable with one key, so a key missing here returns 0 from
     * SparseIntArray.get and clears the button's top drawable.
     */
    private final SparseIntArray iconsOn;
    private final SparseIntArray iconsOff;
    private final SparseIntArray iconsDenied;
    private MyDialog dialogHelp;
    private Button btnJobs;
    private Button btnOrders;

    private Dialog dialogBreak;

    public PageMenu(String title, Activity activity) {
        super(title, activity);
        pageId = PAGE_MENU;
        // Stays empty until onCreatePage fills it, so setters called before then find no button
        // and do nothing.
        buttons = new HashMap<>();
        iconsOff = new SparseIntArray();
        iconsOff.put(PAGE_PREFERENCES, R.drawable.ic_menu_preferences);
        iconsOff.put(PAGE_JOBS, R.drawable.ic_menu_job);
        iconsOff.put(PAGE_NAVIGATION, R.drawable.ic_menu_navigation);
        iconsOff.put(PAGE_BUSY, R.drawable.ic_menu_busy);
        iconsOff.put(PAGE_DISPATCHERS, R.drawable.ic_menu_dispatchers);
        iconsOff.put(PAGE_STANDS, R.drawable.ic_menu_home);
        iconsOff.put(PAGE_MESSAGES, R.drawable.ic_menu_talking);
        iconsOff.put(PAGE_ORDERS, R.drawable.ic_menu_orders);

        iconsOn = new SparseIntArray();
        iconsOn.put(PAGE_PREFERENCES, R.drawable.ic_menu_preferences2);
        iconsOn.put(PAGE_JOBS, R.drawable.ic_menu_job2);
        iconsOn.put(PAGE_NAVIGATION, R.drawable.ic_menu_navigation2);
        iconsOn.put(PAGE_BUSY, R.drawable.ic_menu_busy2);
        iconsOn.put(PAGE_DISPATCHERS, R.drawable.ic_menu_dispatchers2);
        iconsOn.put(PAGE_STANDS, R.drawable.ic_menu_home2);
        iconsOn.put(PAGE_MESSAGES, R.drawable.ic_menu_talking2);
        iconsOn.put(PAGE_ORDERS, R.drawable.ic_menu_orders2);

        iconsDenied = new SparseIntArray();
        iconsDenied.put(PAGE_PREFERENCES, R.drawable.ic_menu_preferences3);
        iconsDenied.put(PAGE_JOBS, R.drawable.ic_menu_job3);
        iconsDenied.put(PAGE_NAVIGATION, R.drawable.ic_menu_navigation3);
        iconsDenied.put(PAGE_BUSY, R.drawable.ic_menu_busy3);
        iconsDenied.put(PAGE_DISPATCHERS, R.drawable.ic_menu_dispatchers3);
        iconsDenied.put(PAGE_STANDS, R.drawable.ic_menu_home3);
        iconsDenied.put(PAGE_MESSAGES, R.drawable.ic_menu_talking3);
        iconsDenied.put(PAGE_ORDERS, R.drawable.ic_menu_orders3);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreatePage() {

        // If the layout cannot be initialised, no buttons are mapped and btnJobs and btnOrders
        // stay unassigned.
        if (!initialiseLayout(R.layout.page_menu)) {
            return;
        }

        TextView txtInfo = (TextView) mLayout.findViewById(R.id.txtInfo);
        txtInfo.setTextSize(15f);
        // Built as HTML so the <br> tags become line breaks: version, logged-in device, then car
        // and driver names on one line.
        txtInfo.setText(HtmlCompat.fromHtml(MyApp.VersionName + "<br>" + MyAppUtils.getLoggedInDevice() + "<br>" + mActivity.getText(R.string.car) + " : " + MyAppUtils.getLoggedInCarName() + " " + mActivity.getText(R.string.driver) + " : " + MyAppUtils.getLoggedInDriverName() + "<br>db : 13", HtmlCompat.FROM_HTML_MODE_LEGACY));

        Button buttonSendLog = (Button) mLayout.findViewById(R.id.btnSendLog);
        btnJobs = (Button) mLayout.findViewById(R.id.button2);
        Button button3 = (Button) mLayout.findViewById(R.id.button3);
        Button button4 = (Button) mLayout.findViewById(R.id.button4);
        Button button5 = (Button) mLayout.findViewById(R.id.button5);
        Button button6 = (Button) mLayout.findViewById(R.id.button6);
        Button button7 = (Button) mLayout.findViewById(R.id.button7);
        btnOrders = (Button) mLayout.findViewById(R.id.button8);
        Button button9 = (Button) mLayout.findViewById(R.id.button9);
        Button button10 = (Button) mLayout.findViewById(R.id.button10);
        Button button11 = (Button) mLayout.findViewById(R.id.button11);
        Button button12 = (Button) mLayout.findViewById(R.id.button12);

        // The map is a final field reused across calls, so views from an earlier layout are
        // dropped before the new buttons are registered.
        buttons.clear();
        buttons.put(1, buttonSendLog);
        buttons.put(2, btnJobs);
        buttons.put(4, button3);
        buttons.put(8, button4);
        buttons.put(16, button5);
        buttons.put(32, button6);
        buttons.put(64, button7);
        buttons.put(128, btnOrders);
        buttons.put(-1, button9);
        buttons.put(-2, button10);
        buttons.put(-3, button11);
        buttons.put(-4, button12);

        // Every page the adapter holds first gets its normal icon; the permission loop below runs
        // afterwards so a denied icon overrides it.
        for (MyPage myPage : ((IMainActivity) mActivity).getPagerAdapter().getPages()) {
            setIconOn(myPage.getId());
        }

        // Checks every key, including the negative action-button keys; a denied key with no entry
        // in iconsDenied ends up with no top drawable.
        for (Integer pageId : buttons.keySet()) {
            if (!MyApp.mEncryption.hasPermission(pageId)) {
                setIconDenied(pageId);
            }
        }

        // Forty-five pixels are taken off the height before dividing, so the grid cells fit into
        // the remaining space.
        int height = ((IBindServiceActivity) mActivity).getDisplayMetrics().heightPixels - 45;
        int width = ((IBindServiceActivity) mActivity).getDisplayMetrics().widthPixels;

        int newWidth;
        int newHeight;

        // Landscape uses four columns by two rows, portrait two columns by five rows. Example:
        // portrait 1080x1965 gives height 1920, width 540, height 384; landscape 1920x1080 gives
        // width 480 and height 517.
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            newWidth = width / 4;
            newHeight = height / 2;
        } else {
            newWidth = width / 2;
            newHeight = height / 5;
        }

        // Caps height at width so buttons are never taller than wide; the landscape example above
        // is clamped from 517 to 480.
        if (newHeight > newWidth) {
            newHeight = newWidth;
        }

        // All twelve buttons get the same size, including the four action buttons.
        for (Button b : buttons.values()) {
            b.setWidth(newWidth);
            b.setHeight(newHeight);

        }

        // A click listener is attached only when the matching permission bit is granted; a denied
        // button keeps its denied icon and does nothing when tapped.
        if (MyApp.mEncryption.hasPermission(1L)) {
            buttonSendLog.setOnClickListener(v -> {
                openPage(PAGE_PREFERENCES, null);
            });
        }

        if (MyApp.mEncryption.hasPermission(2L)) {
            btnJobs.setOnClickListener(v -> {
                openPage(PAGE_JOBS, null);
            });
        }

        if (MyApp.mEncryption.hasPermission(4L)) {
            button3.setOnClickListener(v -> {
                openPage(PAGE_NAVIGATION, null);
            });
        }

        if (MyApp.mEncryption.hasPermission(8L)) {
            button4.setOnClickListener(v -> {
                // When a job already exists, the busy page is not opened; the jobs page is shown
                // instead with a job-found warning dialog on top.
                if (MyAppUtils.hasJob()) {
                    openPage(PAGE_JOBS, null);
                    mActivity.showDialog(MainActivity.DIALOG_JOB_FOUND, null);
                } else {
                    openPage(PAGE_BUSY, null);
                }
            });
        }

        if (MyApp.mEncryption.hasPermission(16L)) {
            button5.setOnClickListener(v -> {
                openPage(PAGE_DISPATCHERS, null);
            });
        }

        if (MyApp.mEncryption.hasPermission(32L)) {
            button6.setOnClickListener(v -> {
                openPage(PAGE_STANDS, null);
            });
        }

        if (MyApp.mEncryption.hasPermission(64L)) {
            button7.setOnClickListener(v -> {
                // The inbox sub-page goes to openPage under the key "actual_page".
                Bundle bundle = new Bundle();
                bundle.putInt("actual_page", PageMessages.PAGE_INBOX);
                openPage(PAGE_MESSAGES, bundle);
            });
        }

        if (MyApp.mEncryption.hasPermission(128L)) {
            btnOrders.setOnClickListener(v -> {
                openPage(PAGE_ORDERS, null);
            });
        }

        // The four action buttons below have no permission check and always get a listener.
        button9.setOnClickListener(v -> {
            mActivity.showDialog(MainActivity.DIALOG_BREAKTIME_START, null);
        });

        button10.setOnClickListener(v -> {
            mActivity.showDialog(MainActivity.DIALOG_HELP, null);

        });

        button11.setOnClickListener(v -> {

            // The event is logged before it is sent, and getMessageEventWithTime adds a time to
            // the event message, unlike the break events, which use getMessageEvent.
            MyApp.mLog.writeln("Vodi\u010d klikol na Udalos\u0165 1", false);
            serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageEventWithTime(OutgoingMessageUtils.EVENT_1), false);


        });
        button12.setOnClickListener(v -> {

            MyApp.mLog.writeln("Vodi\u010d klikol na Udalos\u0165 2", false);
            serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageEventWithTime(OutgoingMessageUtils.EVENT_2), false);

        });
    }

    /**
     * Non-cancelable yes/no question; "yes" sends the break-start event and then opens the
     * break-stop dialog, so starting a break always leads straight into the dialog that ends it.
     */
    public Dialog createDialogBreakTimeStart() {
        MyDialog dialogBreak = new MyDialog(mActivity, MyDialog.TYPE_QUESTION);
        dialogBreak.setCancelable(false);
        dialogBreak.setTitle(mActivity.getString(R.string.breaktime));
        dialogBreak.setMessage(mActivity.getString(R.string.question_breaktime_start));
        dialogBreak.setPositiveButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_BREAKTIME_START), true);
                dialog.dismiss();
                // The question is dismissed first, then DIALOG_BREAKTIME_STOP is requested, which
                // onCreateDialog routes to createDialogBreakTimeStop.
                mActivity.showDialog(MainActivity.DIALOG_BREAKTIME_STOP, null);

            }
        });
        dialogBreak.setNegativeButton(mActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return dialogBreak;
    }

    /**
     * Non-cancelable, with only an OK button, so the break-stop event is sent only when the driver
     * presses OK.
     */
    public Dialog createDialogBreakTimeStop() {
        MyDialog dialogBreak = new MyDialog(mActivity, MyDialog.TYPE_INFO);
        dialogBreak.setCancelable(false);
        dialogBreak.setTitle(mActivity.getString(R.string.breaktime));
        dialogBreak.setMessage(mActivity.getString(R.string.question_breaktime_stop));
        dialogBreak.setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_BREAKTIME_STOP), true);
                dialog.dismiss();

            }
        });
        return dialogBreak;
    }

    @SuppressLint({"SetJavaScriptEnabled", "InflateParams"})
    public Dialog createDialogHelp() {


        // Inflated without a parent because the view is handed to MyDialog as its content.
        View v = mInflater.inflate(R.layout.dialog_help, null);

        WebView webView = (WebView) v.findViewById(R.id.webView);

        webView.setInitialScale(100);
        // The page is keyed by the device IMEI and the logged-in car and driver ids, and the full
        // URL is written to the log at INFO level.
        String url = "https://orders.example/?imei=" + MyAppUtils.getIMEI() + "&idvozidla=" + MyAppUtils.getLoggedInCar() + "&idvodica=" + MyAppUtils.getLoggedInDriver();
        webView.loadUrl(url);
        MyApp.mLog.writeln(url, MyLog.INFO);

        // Returning false lets the WebView load followed links itself instead of passing them to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);


        // Kept in a field so onFinish can dismiss it if it is still showing.
        dialogHelp = new MyDialog(mActivity, v);

        dialogHelp.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());

        // Removing DIALOG_HELP stops the Activity from reusing its cached instance. The next
        // showDialog(DIALOG_HELP) rebuilds the dialog and reloads the URL with the current login.
        dialogHelp.setOnDismissListener(dialog -> {
            if (mActivity != null)
                mActivity.removeDialog(MainActivity.DIALOG_HELP);
        });

        return dialogHelp;
    }

    /**
     * Job and order counts are re-read from the database each time the menu becomes the selected
     * page.
     */
    @Override
    public void onPageSelected() {
        super.onPageSelected();
        refreshJobsTitle();
        refreshOrdersTitle();
    }

    /**
     * Relies on onCreatePage having assigned btnJobs; the label becomes the localized "jobs" text
     * plus the count, for example "(3)" when three jobs are stored.
     */
    public void refreshJobsTitle() {
        int c = MyApp.mDbHelper.getTableJobs().getJobCount();
        btnJobs.setText(mActivity.getText(R.string.jobs) + " (" + c + ")");
    }

    /**
     * Same as refreshJobsTitle, but reads the order count and uses btnOrders.
     */
    public void refreshOrdersTitle() {
        int c = MyApp.mDbHelper.getTableOrders().getOrderCount();
        btnOrders.setText(mActivity.getText(R.string.orders) + " (" + c + ")");
    }

    /**
     * Clears the icon tables and the button map, so later setter calls do nothing, and closes the
     * help dialog if one was created.
     */
    @Override
    public void onFinish() {
        super.onFinish();
        iconsOn.clear();
        iconsOff.clear();
        iconsDenied.clear();
        buttons.clear();
        if (dialogHelp != null)
            dialogHelp.dismiss();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {

            case MainActivity.DIALOG_BREAKTIME_START:
                dialog = createDialogBreakTimeStart();
                break;
            case MainActivity.DIALOG_BREAKTIME_STOP:
                dialog = createDialogBreakTimeStop();
                break;
            case MainActivity.DIALOG_HELP:
                dialog = createDialogHelp();
                break;
            case MainActivity.DIALOG_JOB_FOUND:
                // The job-found dialog is a plain warning with the localized text and no extra
                // buttons set here.
                dialog = new MyDialog(mActivity, mActivity.getText(R.string.job_found).toString(), MyDialog.TYPE_WARNING);
                break;
        }
        return dialog;
    }


    /**
     * Does nothing if no button is mapped to the id, such as a page without a menu button.
     */
    public void setIconOn(int item_id) {
        Button b = buttons.get(item_id);
        if (b != null)
            b.setCompoundDrawablesWithIntrinsicBounds(0, iconsOn.get(item_id), 0, 0);
    }

    public void setIconOff(int item_id) {
        Button b = buttons.get(item_id);
        if (b != null)
            b.setCompoundDrawablesWithIntrinsicBounds(0, iconsOff.get(item_id), 0, 0);
    }

    public void setIconDenied(int item_id) {
        Button b = buttons.get(item_id);
        if (b != null)
            b.setCompoundDrawablesWithIntrinsicBounds(0, iconsDenied.get(item_id), 0, 0);
    }

    /**
     * Enables or disables the button by key; unknown keys are ignored.
     */
    public void setEnabled(int pageId, boolean b) {
        Button button = buttons.get(pageId);
        if (button != null)
            button.setEnabled(b);
    }
}
