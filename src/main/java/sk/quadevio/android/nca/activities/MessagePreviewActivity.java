/*
 * Shows the unread inbox messages from the database one at a time and lets the user acknowledge,
 * hear or answer each one. Once the bound service connects, nextMessage fills the messages list
 * from the database and shows its last element. Acknowledging or answering sends through
 * serviceWrapper and stamps the row in the database, then removeActiveMessage moves on to the next
 * message and the activity finishes when none remain. While a message is shown, soundTask on
 * mHandler rings at a shrinking interval and reads the text aloud every few rings, until
 * sendNotification or onStop cancels it. A ViewSwitcher flips between the preview (child 0) and
 * the reply form (child 1).
 */
package sk.quadevio.android.nca.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Date;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppSoundUtils;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.messages.MyDateUtils;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;

public class MessagePreviewActivity extends BindServiceActivity {

    /**
     * Lower bound in milliseconds for soundInterval; soundTask clamps to it, so the bell rings at
     * most once every 3 s.
     */
    private static final long MINIMUM_INTERVAL = 3000L;
    /**
     * Starting delay between rings, 10 s, restored by restartSoundNotification whenever a message
     * is shown or the preview view returns.
     */
    private static final long INTERVAL_SOUND = 10000L;
    /**
     * Current delay for soundTask, shared with restartSoundNotification; it shrinks by about 10%
     * with each ring.
     */
    private long soundInterval = INTERVAL_SOUND;
    private static final String TTS_START_SOUND_TASK = "TTS_START_SOUND_TASK";

    /**
     * Loaded unread messages in reverse cursor order; the last element is the one shown, and it is
     * removed when acknowledged or answered.
     */
    private final ArrayList<InboxMessage> messages = new ArrayList<>();
    /**
     * Stays null until the first nextMessage call, which is why the buttons that read it stay
     * disabled until the service connects.
     */
    private InboxMessage activeMessage;

    private Button btnOk;
    private Button btnSendMessage;
    private EditText editAnswer;

    private ViewSwitcher switcher;
    private TextView txtSender;
    private TextView txtMessage;
    private TextView txtDateSent;
    private TextView txtDateReceipt;

    /**
     * Single-choice list of saved answers, built once in initializeReplyLayout and opened by the
     * templates button.
     */
    private AlertDialog.Builder dialogAnswers;
    /**
     * Answer texts from the localized answers file, with the delete_message label inserted at
     * index 0.
     */
    private String[] answers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w("MessagePreviewActivity", "onCreate");
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.message_preview);
        super.setBrightness(0.5F);
        super.lockScreenOrientation();

        switcher = findViewById(R.id.switcher);
        txtSender = findViewById(R.id.txtSender);
        txtMessage = findViewById(R.id.txtMessage);
        txtDateSent = findViewById(R.id.txtDateSent);
        txtDateReceipt = findViewById(R.id.txtDateReceipt);

        Button button = findViewById(R.id.btnPlay);
        // The play button is kept only when hasPermission(256L) is true; otherwise it is removed
        // from the layout rather than disabled.
        if (MyApp.mEncryption.hasPermission(256L)) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any speech in progress is stopped first so that reading starts over;
                    // Html.fromHtml(...).toString() turns the HTML content into plain text for
                    // speaking.
                    MyAppSoundUtils.stopSpeak();
                    MyAppSoundUtils.speak(Html.fromHtml(activeMessage.content).toString());
                }
            });
        } else
            button.setVisibility(View.GONE);

        button = findViewById(R.id.btnReply);
        if (MyApp.mEncryption.hasPermission(1024L)) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replying counts as reading: the read receipt is sent and ringing stops
                    // before the reply form opens, with the message text as its hint.
                    sendNotification();
                    switcher.showNext();
                    editAnswer.setHint(activeMessage.content);
                    editAnswer.requestFocus();
                }
            });
        } else
            button.setVisibility(View.GONE);

        btnOk = findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the read receipt if the message is still unread, then stamps date_read and
                // advances to the next message.
                sendNotification();
                removeActiveMessage();
            }
        });

        editAnswer = findViewById(R.id.editMessage);
        btnSendMessage = findViewById(R.id.btnSend);
        // The reply form is wired only under the same permission bit that shows the reply button,
        // so without it the send and templates buttons get no listeners.
        if (MyApp.mEncryption.hasPermission(1024L))
            initializeReplyLayout();

        // Reopens the reply form if it was open when state was saved, using the flag written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("show_reply"))
                switcher.showNext();
        }
    }

    private void initializeReplyLayout() {
        // Index 0 is reserved for the delete_message entry, so picking it clears the answer field
        // instead of inserting text.
        ArrayList<String> answersList = MyAppUtils.loadListFromSdCard(MyAppUtils.getLocalizedFileName(MyApp.FILE_ANSWERS, "txt"), false);
        answersList.add(0, getText(R.string.delete_message).toString());

        answers = answersList.toArray(new String[answersList.size()]);

        // A reply always goes to the active message's dispatcher, so the dispatchers button is
        // hidden.
        Button button = findViewById(R.id.btnDispatchers);
        button.setVisibility(View.GONE);

        btnSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input shows MESSAGE_14 and keeps the form open;
                // otherwise the trimmed text is sent and the view returns to the preview.
                if (editAnswer.getText().toString().trim().isEmpty()) {
                    MyToast.makeText(MessagePreviewActivity.this, MyApp.MyMessage.MESSAGE_14).show();
                } else {
                    sendAnswer(editAnswer.getText().toString().trim());
                    editAnswer.setText("");
                    switcher.showPrevious();
                }
            }
        });

        button = findViewById(R.id.btnTemplates);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAnswers.show();
            }
        });
        button.setText(getText(R.string.answers));

        dialogAnswers = new AlertDialog.Builder(this);
        dialogAnswers.setTitle(getText(R.string.answers) + " (" + MyAppUtils.getLocalizedFileName(MyApp.FILE_ANSWERS, "txt") + ")");
        dialogAnswers.setSingleChoiceItems(answers, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String answer = "";
                // which == 0 is the delete_message entry and leaves answer empty; picking index 2,
                // for example, copies answers[2] and puts the cursor after its last character.
                if (which > 0)
                    answer += answers[which];

                editAnswer.setText(answer);
                editAnswer.setSelection(answer.length());
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Log.w("MessagePreviewActivity", "onStart");
        // Sending needs serviceWrapper, and activeMessage is only set by nextMessage once the
        // service connects, so these buttons wait for that.
        btnOk.setEnabled(false);
        btnSendMessage.setEnabled(false);
        findViewById(R.id.btnPlay).setEnabled(false);
        findViewById(R.id.btnReply).setEnabled(false);
        super.onStart();
    }

    @Override
    protected void onServiceIsConnected() {
        super.onServiceIsConnected();
        nextMessage();
        btnOk.setEnabled(true);
        btnSendMessage.setEnabled(true);
        findViewById(R.id.btnPlay).setEnabled(true);
        findViewById(R.id.btnReply).setEnabled(true);
    }

    @Override
    protected void onStop() {
        Log.w("MessagePreviewActivity", "onStop");
        super.onStop();
        // Cancels the pending ring so nothing sounds while the activity is not visible; the next
        // nextMessage call schedules it again.
        mHandler.removeCallbacks(soundTask);
    }

    @Override
    public void onBackPressed() {
        // Back only leaves the reply form and restarts ringing at the full 10 s interval; on the
        // preview it does nothing, because super is not called.
        if (switcher.getDisplayedChild() == 1) {
            switcher.showPrevious();
            restartSoundNotification();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("show_reply", switcher.getDisplayedChild() == 1);
        super.onSaveInstanceState(outState);
    }

    private void sendNotification() {
        // Because isUnread is cleared here, the read receipt (getMessageMsgn) goes out at most
        // once per message; ringing is cancelled either way.
        if (activeMessage.isUnread) {
            serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageMsgn(activeMessage.dispatcherId, activeMessage.serverId), true);
            activeMessage.isUnread = false;
        }
        mHandler.removeCallbacks(soundTask);
    }

    private void sendAnswer(String message) {
        // Semicolons become commas and single quotes become double quotes before the text is
        // stored and sent, so neither character reaches the outgoing message.
        message = message.replace(";", ",");
        message = message.replace("'", "\"");
        // The row id returned when saving into the sent table is the id sent with getMessageMsg.
        long serverId = MyApp.mDbHelper.getTableSent().saveMessage(activeMessage.dispatcherId, activeMessage.id, message);
        serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageMsg(activeMessage.dispatcherId, serverId, message), true);

        // Sets date_reply here, and removeActiveMessage then sets date_read, so an answered
        // message is stamped as both replied and read.
        MyApp.mDbHelper.updateDate("messages_inbox", "date_reply", MyAppUtils.now(), activeMessage.id);
        removeActiveMessage();
    }

    public void nextMessage() {
        editAnswer.setText("");

        // The database is queried only after the in-memory list runs out, so messages that arrive
        // meanwhile are picked up on the next refill.
        if (messages.isEmpty()) {
            Cursor c = MyApp.mDbHelper.getTableInbox().getCursorUnreadMessages();
            Log.i(getClass().getName(), "Nacital som neprecitane prijate spravy (pocet: " + c.getCount() + ")");
            c.moveToFirst();

            while (!c.isAfterLast()) {
                long rowId = c.getLong(c.getColumnIndex("_id"));
                long dispatcherId = c.getLong(c.getColumnIndex("dispatcher_id"));
                String dispatcherName = c.getString(c.getColumnIndex("name"));
                long serverId = c.getLong(c.getColumnIndex("server_id"));
                String message = c.getString(c.getColumnIndex("message"));
                long dateSent = c.getLong(c.getColumnIndex("date_sent"));
                long dateReceipt = c.getLong(c.getColumnIndex("date_receipt"));

                // Each row is inserted at the front, which reverses the cursor order: rows A, B, C
                // become [C, B, A], so A, the cursor's first row, is shown first.
                messages.add(0, new InboxMessage(rowId, dispatcherId, dispatcherName, serverId, message, dateSent, dateReceipt));
                c.moveToNext();
            }

            c.close();
        }

        // An empty list after the refill means nothing is unread, so the activity closes.
        if (!messages.isEmpty()) {
            activeMessage = messages.get(lastOne());
            txtMessage.setText(Html.fromHtml(activeMessage.content));
            txtSender.setText(activeMessage.dispatcherName);
            txtDateSent.setText(MyDateUtils.dateFormatMessage.format(new Date(activeMessage.dateSent)));
            txtDateReceipt.setText(MyDateUtils.dateFormatMessage.format(new Date(activeMessage.dateReceipt)));

            // Showing a message resets the ring schedule to 10 s and announces it at once: bell,
            // new-message sound, then the spoken text.
            restartSoundNotification();
            MyAppSoundUtils.stopSpeak();
            MyAppSoundUtils.playSound(MyApp.Sound.BELL);
            MyAppSoundUtils.playSound(MyApp.Sound.NEW_MESSAGE);
            MyAppSoundUtils.speak(Html.fromHtml(activeMessage.content).toString(), 3000L);
        } else
            finish();
    }

    private int lastOne() {
        return messages.size() - 1;
    }

    public void removeActiveMessage() {
        // Stamps date_read on the shown row, drops it from the end of the list and shows the next
        // one, which may finish the activity.
        MyApp.mDbHelper.updateDate("messages_inbox", "date_read", MyAppUtils.now(), activeMessage.id);
        messages.remove(lastOne());
        nextMessage();
    }

    /**
     * Reminder loop on mHandler. iWarningCountdown lives in this single instance and
     * restartSoundNotification does not reset it, so the count carries over between messages.
     */
    private final Runnable soundTask = new Runnable() {
        private int iWarningCountdown = 4;

        @Override
        public void run() {
            // Rescheduled first so the loop continues even when text-to-speech is still talking
            // and this ring is skipped; a skipped ring also leaves the interval unchanged.
            mHandler.postDelayed(this, soundInterval);
            if (MyApp.mTTS != null && MyApp.mTTS.isSpeaking())
                return;

            MyAppSoundUtils.playSound(MyApp.Sound.BELL);
            // Each ring cuts the interval by 10 × 1%, i.e. 10%: 10000 → 9000 → 8100 → 7290 ms and
            // so on, down to the 3000 ms floor; the minimum decrement of 1 covers integer division
            // giving 0.
            int decrement = (int) (soundInterval / 100L); // 1 % z aktualneho intervalu
            if (decrement <= 0)
                decrement = 1;

            Log.w("ring", "1% = " + decrement);
            soundInterval -= 10L * decrement;
            if (soundInterval < MINIMUM_INTERVAL)
                soundInterval = MINIMUM_INTERVAL;

            // The check runs before the decrement, so starting from 4 the text is spoken on the
            // fifth ring and then on every fourth ring after that.
            if (iWarningCountdown == 0) {
                MyAppSoundUtils.playSound(MyApp.Sound.NEW_MESSAGE);
                MyAppSoundUtils.speak(Html.fromHtml(activeMessage.content).toString(), 3000L);
                iWarningCountdown = 4;
            }

            iWarningCountdown--;
        }
    };

    /**
     * Replaces any pending run, so at most one soundTask is queued and the next ring comes 10 s
     * later.
     */
    private void restartSoundNotification() {
        soundInterval = INTERVAL_SOUND;
        mHandler.removeCallbacks(soundTask);
        mHandler.postDelayed(soundTask, soundInterval);
    }

    /**
     * One loaded inbox row; isUnread starts true and is cleared once the read receipt has been
     * sent.
     */
    protected static class InboxMessage {

        private final long id;
        private final long dispatcherId;
        private final String dispatcherName;
        private final long serverId;
        private final String content;
        private final long dateSent;
        private final long dateReceipt;
        private boolean isUnread;

        public InboxMessage(long id, long dispatcherId, String dispatcherName, long serverId, String content, long dateSent, long dateReceipt) {
            this.id = id;
            this.dispatcherId = dispatcherId;
            this.dispatcherName = dispatcherName;
            this.serverId = serverId;
            this.content = content;
            this.dateSent = dateSent;
            this.dateReceipt = dateReceipt;
            this.isUnread = true;
        }
    }
}
