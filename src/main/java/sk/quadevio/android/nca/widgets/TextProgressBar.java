package sk.quadevio.android.nca.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that counts whole seconds down and draws the seconds left over the
 * bar. When the count reaches 0 the timeout listener is called once.
 */
public class TextProgressBar extends ProgressBar implements Runnable {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ITimeoutListener timeoutListener;
	private int seconds;

	public TextProgressBar(Context context) {
		this(context, null);
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		setTextSize(14);
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
		invalidate();
	}

	/**
	 * The size is in sp, as in TextView.setTextSize(float).
	 */
	public void setTextSize(float size) {
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				getResources().getDisplayMetrics()));
		invalidate();
	}

	public void setTimeoutListener(ITimeoutListener listener) {
		this.timeoutListener = listener;
	}

	/**
	 * Shows the bar and counts down from the given number of seconds. A count already running
	 * is replaced. A value of 0 or less times out at once.
	 */
	public void start(int seconds) {
		mHandler.removeCallbacks(this);
		this.seconds = Math.max(seconds, 0);
		setMax(Math.max(seconds, 1));
		setProgress(this.seconds);
		setVisibility(View.VISIBLE);
		if (this.seconds == 0)
			timeout();
		else
			mHandler.postDelayed(this, 1000);
	}

	/**
	 * Stops the count without calling the listener and hides the bar.
	 */
	public void hide() {
		mHandler.removeCallbacks(this);
		setVisibility(View.GONE);
	}

	@Override
	public void run() {
		seconds--;
		setProgress(seconds);
		invalidate();
		if (seconds <= 0)
			timeout();
		else
			mHandler.postDelayed(this, 1000);
	}

	private void timeout() {
		if (timeoutListener != null)
			timeoutListener.timeout();
	}

	@Override
	protected void onDetachedFromWindow() {
		// List rows are recycled, so a detached bar stops counting.
		mHandler.removeCallbacks(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String text = String.valueOf(seconds);
		float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
		canvas.drawText(text, getWidth() / 2f, y, textPaint);
	}
}
