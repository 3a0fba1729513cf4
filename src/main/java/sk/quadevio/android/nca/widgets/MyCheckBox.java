package sk.quadevio.android.nca.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box whose label follows its state: one text when checked, another when unchecked.
 */
public class MyCheckBox extends CheckBox {

	private String checkedText;
	private String uncheckedText;

	public MyCheckBox(Context context) {
		super(context);
	}

	public MyCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCheckedText(String checkedText) {
		this.checkedText = checkedText;
		refreshText();
	}

	public void setUncheckedText(String uncheckedText) {
		this.uncheckedText = uncheckedText;
		refreshText();
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		refreshText();
	}

	/**
	 * Also runs from the super constructor, before the texts are set; a missing text leaves the
	 * label unchanged.
	 */
	private void refreshText() {
		String text = isChecked() ? checkedText : uncheckedText;
		if (text != null)
			setText(text);
	}
}
