/*
 * Binds job rows from a cursor into list rows and turns button clicks into calls to protected hook
 * methods that a subclass overrides. The adapter keeps one active job, restored in the constructor
 * from the id stored by MyAppUtils and saved back whenever it changes. For each row, bindView
 * picks the controls from three states: no active job, this row is the active job, or another row
 * is. Every click listener walks up from the button to the row, reads the JobRowHolder tag that
 * newView attached, and passes that holder's Job to its hook. Ride state comes from
 * LocalService.mRide and the counters stored by MyAppUtils.
 */
package sk.quadevio.android.nca.pages;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppSoundUtils;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.domain.Job;
import sk.quadevio.android.nca.messages.MyDateUtils;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

public class JobCursorAdapter extends CursorAdapter {
    /**
     * Index into idRowStyles used by newView; it must stay within 0..3, or List.get throws when a
     * row is inflated.
     */
    private int rowLayoutIndex;
    private final List<Integer> idRowStyles = Arrays.asList(R.layout.row_job, R.layout.row_job2,
            R.layout.row_job3, R.layout.row_job4);

    /**
     * Job whose server id matches the stored active id; null means no active job and selects the
     * first of bindView's three states.
     */
    private Job activeJob = null;
    private Job focusedJob = null;
    /**
     * Static, so every adapter instance shares it; activating a job clears it, and while it is
     * true the active row hides btnFreeSoon even after the customer boards.
     */
    protected static boolean freeSoon = false; //Zakazka je volna
    /**
     * Per-row cache of looked-up views plus one Job that bindView refills from the cursor whenever
     * the row is rebound, so the Job always matches the position the view currently shows.
     */
    private class JobRowHolder {
        TextView txtPlaceFrom;
        TextView txtPlaceTo;
        TextView txtMessage;
        TextView txtDispatcher;
        TextView txtPage;
        Button btnActivate;
        Button btnCancel;
        Button btnDone;
        Button btnNavigation;
        Button btnPristaveny;
        Button btnBoarded;
        Button btnFreeSoon;
        Button btnCall;
        Button btnPlayFrom;

        private final Job job = new Job();

        public Job getJob() {
            return job;
        }
    }

    /**
     * Makes the clicked row's job the active one, which also persists its id, before calling
     * onActivateJob, then clears freeSoon so the new ride starts with the free-soon button
     * available.
     */
    private final View.OnClickListener mOnActivateClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The button sits two levels below the row view that carries the holder tag; every
            // listener here relies on that nesting, and a layout that nests buttons differently
            // would break the cast.
            View row = (View) v.getParent().getParent();

            JobRowHolder holder = (JobRowHolder) row.getTag();

            setActiveJob(holder.getJob());
            holder.getJob().getInfo();
            onActivateJob(holder.getJob());
            freeSoon=false;
        }
    };

    /**
     * Resets the stored pristaveny counter to 1 and records the job as focused before calling
     * onCancelJob; this is the only place focusedJob is set.
     */
    private final View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            MyApp.mLog.writeln("Odmietnutie zakazky vodicom", MyLog.INFO);
            MyAppUtils.savePristaveny(1);
            View row = (View) v.getParent().getParent();

            JobRowHolder holder = (JobRowHolder) row.getTag();
            setFocusedJob(holder.getJob());
            onCancelJob(holder.getJob());
        }
    };

    private final View.OnClickListener mOnDoneClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            View row = (View) v.getParent().getParent();

            JobRowHolder holder = (JobRowHolder) row.getTag();

            onDoneJob(holder.getJob());
        }
    };
    /**
     * Passes the row's own btnPristaveny so the hook can change that button, whose label bindView
     * builds from the stored counter.
     */
    private final View.OnClickListener mOnPristavenyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            View row = (View) v.getParent().getParent();
            JobRowHolder holder = (JobRowHolder) row.getTag();
            onPristaveny(holder.getJob(), holder.btnPristaveny);
        }
    };
    /**
     * Resets the stored counter to 1, as cancel does, then reports boarding through
     * onCustomerOnBoard.
     */
    private final View.OnClickListener mOnBoardedClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            MyApp.mLog.writeln("Zakaznik nastupil.", MyLog.INFO);
            MyAppUtils.savePristaveny(1);
            View row = (View) v.getParent().getParent();
            JobRowHolder holder = (JobRowHolder) row.getTag();
            onCustomerOnBoard(holder.getJob());
        }
    };
    private final View.OnClickListener mOnCallClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onCall();
        }
    };
    /**
     * Plays the job's audio track only if the file exists, stopping speech first so the two do not
     * overlap.
     */
    private final View.OnClickListener mOnPlayFromClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            View row = (View) v.getParent().getParent();
            JobRowHolder holder = (JobRowHolder) row.getTag();
            File file = holder.getJob().getAudiotrack();
            if (file.exists()) {
                MyAppSoundUtils.stopSpeak();
                MyAppSoundUtils.playSound(file.getAbsolutePath());
            }
        }
    };
    private final View.OnClickListener mOnFreeSoonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            View row = (View) v.getParent().getParent();

            JobRowHolder holder = (JobRowHolder) row.getTag();

            onFreeSoon(holder.getJob());
        }
    };
    /**
     * Empty hooks called by the click listeners; a subclass overrides the ones it needs, and any
     * it leaves alone make the matching button do nothing beyond the listener's own side effects.
     */
    protected void onActivateJob(Job activeJob) {
    }

    protected void onCancelJob(Job activeJob) {
    }

    protected void onDoneJob(Job activeJob) {
    }

    protected void onChangePOI(Job activeJob) {
    }

    protected void onCustomerOnBoard(Job activeJob) {
    }

    /**
     * @param job Aktivna zakazka vodica
     */
    protected void onNavigation(Job job) {
    }

    protected void onCall() {
    }

    /**
     * Called from setRowLayoutIndex before the new index is stored.
     */
    protected void onChangeLayout(int oldLayout, int newLayout) {
    }
    protected void onFreeSoon(Job activeJob) {
    }
    /**
     * @param job Aktivna zakazka vodica
     * @param btnNotFound tlacidlo "nenasiel zakaznika"
     */
    protected void onPristaveny(Job job, Button btnNotFound) {
    }
    /**
     * Fires onChangePOI only for the active job's row, and bindView enables txtPlaceTo only on
     * that row.
     */
    private final View.OnClickListener mOnPlaceToClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            View row = (View) v.getParent().getParent();
            JobRowHolder holder = (JobRowHolder) row.getTag();
            if (holder.getJob().getMessageServerId() == JobCursorAdapter.this.activeJob
                    .getMessageServerId()) {
                onChangePOI(holder.getJob());
            }
        }
    };

    private final View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            View row = (View) v.getParent().getParent();
            JobRowHolder holder = (JobRowHolder) row.getTag();
            onNavigation(holder.getJob());
        }
    };

    /**
     * Scans the whole cursor for the row whose server_id equals the stored active id (-1L means
     * none) and builds activeJob from it. If several rows match, the last one wins, because each
     * match replaces activeJob. The loop leaves the cursor past its end, which does not matter
     * because CursorAdapter positions the cursor before each bind. The ride's boarded flag is then
     * copied from the stored value so bindView sees it.
     */
    public JobCursorAdapter(Context context, Cursor c) {
        super(context, c, false);

        if (MyAppUtils.getActiveJobId() != -1L) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                long serverId = c.getLong(c.getColumnIndex("server_id"));
                if (serverId == MyAppUtils.getActiveJobId()) {
                    activeJob = new Job();
                    activeJob.fillAttributes(c);
                    MyApp.mLog.writeln("Hodnota 'pristaveny' aktivnej zakazky je :" + MyAppUtils.getPristaveny(), MyLog.INFO);
                }
                c.moveToNext();
            }
        }
        LocalService.mRide.setCustomerBoarded(MyAppUtils.isCustomerBoarded());
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        JobRowHolder holder = (JobRowHolder) row.getTag();

        // The holder is reused across positions, so its Job is overwritten here before any text is
        // set.
        holder.getJob().fillAttributes(cursor);

        String sDate = holder.getJob().getDispatcherName() + " "
                + MyDateUtils.dateFormatTime.format(holder.getJob().getDateSent());

        holder.txtDispatcher.setText(sDate);

        holder.txtMessage.setText(holder.getJob().getMessage());

        holder.txtPage.setText(holder.getJob().getPosition());
        holder.txtPlaceFrom.setText(holder.getJob().getAdressFrom().getAdress(null));
        holder.txtPlaceTo.setText(holder.getJob().getAdressTo().getAdress(null));

        Log.i("NCA", "activeJob=" + activeJob);
        // No active job: every row offers activate and cancel, ride controls stay hidden, and the
        // destination cannot be tapped.
        if (activeJob == null) {
            holder.btnActivate.setVisibility(View.VISIBLE);
            holder.btnCancel.setVisibility(View.VISIBLE);
            holder.btnDone.setVisibility(View.GONE);
            holder.btnNavigation.setVisibility(View.GONE);
            holder.btnPristaveny.setVisibility(View.GONE);
            holder.btnBoarded.setVisibility(View.GONE);
            holder.btnFreeSoon.setVisibility(View.GONE);
            holder.txtPage.setTextColor(Color.WHITE);
            holder.txtPlaceTo.setEnabled(false);
            holder.btnCall.setVisibility(MyAppUtils.isSwitchboardOn() ? View.VISIBLE
                    : View.GONE);
            holder.btnPlayFrom.setVisibility(holder.getJob().getAdressFrom().containsUrl()?
                    View.VISIBLE : View.GONE);
        } else {
            // je tu aktveny job
            if (holder.getJob().getMessageServerId() == activeJob
                    .getMessageServerId()) {
                // je to aktivny job
                holder.btnActivate.setVisibility(View.GONE);
                // Active row: before boarding it shows btnPristaveny, btnBoarded and, when the
                // switchboard is on, btnCall; after boarding those hide and btnDone appears, along
                // with btnFreeSoon unless freeSoon is set. Cancel and navigation stay visible in
                // both phases.
                holder.btnCancel.setVisibility(View.VISIBLE);
                holder.btnNavigation.setVisibility(View.VISIBLE);
                holder.btnPristaveny.setVisibility(LocalService.mRide.isCustomerOnBoard()? View.GONE:View.VISIBLE);
                holder.txtPage.setTextColor(Color.GREEN);
                holder.btnDone.setVisibility(LocalService.mRide.isCustomerOnBoard()? View.VISIBLE : View.GONE);
                holder.btnBoarded.setVisibility(LocalService.mRide.isCustomerOnBoard()? View.GONE : View.VISIBLE);
                holder.btnFreeSoon.setVisibility((LocalService.mRide.isCustomerOnBoard() && !freeSoon)? View.VISIBLE: View.GONE);
                holder.txtPlaceTo.setEnabled(true);
                holder.btnCall.setVisibility(
                        !LocalService.mRide.isCustomerOnBoard() && MyAppUtils.isSwitchboardOn()
                        ? View.VISIBLE
                        : View.GONE);

                // The audio button shows only before boarding, and only when the pickup address
                // contains a URL.
                holder.btnPlayFrom.setVisibility(
                        LocalService.mRide.isCustomerOnBoard() || !holder.getJob().getAdressFrom().containsUrl()
                                ? View.GONE
                                : View.VISIBLE);
                // The label shows the stored counter minus one: a stored 3 reads as the notfound
                // text followed by 2x, and a stored 1 (set by cancel or boarding) reads as 0x. At
                // 0 or below, the label is left unchanged.
                if (MyAppUtils.getPristaveny()>0){
                    holder.btnPristaveny.setText(context.getText(R.string.notfound)+" "+(MyAppUtils.getPristaveny()-1)+"x");
                }
            } else {
                // hide controls
                holder.btnActivate.setVisibility(View.GONE);
                // Another job is active, so this row offers only the call and audio buttons and
                // cannot be activated or canceled from here.
                holder.btnCancel.setVisibility(View.GONE);
                holder.btnDone.setVisibility(View.GONE);
                holder.btnNavigation.setVisibility(View.GONE);
                holder.btnPristaveny.setVisibility(View.GONE);
                holder.btnBoarded.setVisibility(View.GONE);
                holder.btnFreeSoon.setVisibility(View.GONE);
                holder.txtPage.setTextColor(Color.WHITE);
                holder.txtPlaceTo.setEnabled(false);
                holder.btnCall
                        .setVisibility(MyAppUtils.isSwitchboardOn() ? View.VISIBLE
                                : View.GONE);
                holder.btnPlayFrom.setVisibility(holder.getJob().getAdressFrom().containsUrl()?
                        View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        // The layout is taken from rowLayoutIndex at inflation time, so changing the index affects
        // only rows created afterwards; recycled views keep their old layout.
        final View row = View.inflate(context,
                idRowStyles.get(getRowLayoutIndex()), null);

        final JobRowHolder holder = new JobRowHolder();

        holder.txtPlaceFrom = (TextView) row.findViewById(R.id.txtFrom);
        holder.txtPlaceTo = (TextView) row.findViewById(R.id.txtTo);
        holder.txtMessage = (TextView) row.findViewById(R.id.txtMessage);
        holder.txtDispatcher = (TextView) row.findViewById(R.id.txtDispatcher);
        holder.txtPage = (TextView) row.findViewById(R.id.txtPage);
        holder.btnActivate = (Button) row.findViewById(R.id.btnActivate);
        holder.btnCancel = (Button) row.findViewById(R.id.btnCancel);
        holder.btnDone = (Button) row.findViewById(R.id.btnDone);
        holder.btnNavigation = (Button) row.findViewById(R.id.btnNavigation);
        holder.btnPristaveny = (Button) row.findViewById(R.id.btnNotFound);
        holder.btnBoarded = (Button) row.findViewById(R.id.btnBoarded);
        holder.btnFreeSoon = (Button) row.findViewById(R.id.btnFree);
        holder.btnCall = (Button) row.findViewById(R.id.btnCall);
        holder.btnPlayFrom = (Button) row.findViewById(R.id.btnPlayFrom);


        // The same listener instances serve every row; each finds its row through the view parents
        // and the tag set below.
        holder.btnActivate.setOnClickListener(mOnActivateClickListener);
        holder.btnCancel.setOnClickListener(mOnCancelClickListener);
        holder.btnPristaveny.setOnClickListener(mOnPristavenyClickListener);
        holder.btnDone.setOnClickListener(mOnDoneClickListener);
        holder.txtPlaceTo.setOnClickListener(mOnPlaceToClickListener);
        holder.btnNavigation.setOnClickListener(mOnNavigationClickListener);
        holder.btnBoarded.setOnClickListener(mOnBoardedClickListener);
        holder.btnCall.setOnClickListener(mOnCallClickListener);
        holder.btnPlayFrom.setOnClickListener(mOnPlayFromClickListener);
        holder.btnFreeSoon.setOnClickListener(mOnFreeSoonClickListener);

        // enable navigation button if account allows it
        holder.btnNavigation.setEnabled(MyApp.mEncryption.hasPermission(4L));

        // bindView and all listeners read this tag, so it must be set before the row is returned.
        row.setTag(holder);

        return row;
    }

    int getRowLayoutIndex() {
        return rowLayoutIndex;
    }

    /**
     * Calls onChangeLayout with the old and new index before storing, so the hook still sees the
     * old value through getRowLayoutIndex.
     */
    void setRowLayoutIndex(int newRowLayoutIndex) {
        onChangeLayout(rowLayoutIndex, newRowLayoutIndex);
        rowLayoutIndex = newRowLayoutIndex;
    }

    void setNoActiveJob() {
        setActiveJob(null);
    }

    /**
     * Persists the job's server id, or -1L when clearing, so a later adapter's constructor can
     * restore the same active job.
     */
    private void setActiveJob(Job job) {
        activeJob = job;
        if (job != null) {
            MyAppUtils.saveActiveJobId(job.getMessageServerId());
        } else {
            MyAppUtils.saveActiveJobId(-1L);
        }
    }

    private void setFocusedJob(Job job) {
        focusedJob = job;
    }

    public Job getActiveJob() {
        return activeJob;
    }

    public Job getFocusedJob() {
        return focusedJob;
    }


}
