package sk.quadevio.android.nca;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * List row that a ListView in CHOICE_MODE_MULTIPLE can check. The checked state is passed on to
 * every Checkable child (its check box or radio button).
 */
public class MyRelativeLayout extends RelativeLayout implements Checkable {

	private boolean checked;

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof Checkable)
				((Checkable) child).setChecked(checked);
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
