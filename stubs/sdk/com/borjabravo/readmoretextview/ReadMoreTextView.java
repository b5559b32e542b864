// Stand-in for ReadMoreTextView (the library isn't served here): a TextView that shows its text
// cut after trim length + 1 characters followed by "… više" when the text is longer than the trim
// length, and the whole text after a tap (a second tap cuts it again). A trim length <= 0 shows
// the whole text. getText() returns what is displayed; spans of the text (links, HTML styling)
// are kept.
package com.borjabravo.readmoretextview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class ReadMoreTextView extends TextView {

    private static final int DEFAULT_TRIM_LENGTH = 240;
    private static final String READ_MORE = "… više";

    // TextView's constructor calls setText before these fields are initialised: none has an
    // initialiser, and init() sets the defaults.
    private CharSequence fullText;
    private CharSequence displayed;
    private BufferType bufferType;
    private int trimLength;
    private boolean expanded;
    private boolean ready;

    public ReadMoreTextView(Context context) {
        super(context);
        init();
    }

    public ReadMoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReadMoreTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        trimLength = DEFAULT_TRIM_LENGTH;
        ready = true;
        setOnClickListener(v -> {
            expanded = !expanded;
            show();
        });
        show();
    }

    public void setTrimLength(int trimLength) {
        this.trimLength = trimLength;
        show();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        bufferType = type;
        if (ready && displayed != null && text != null && TextUtils.equals(text.toString(), displayed.toString())) {
            // TextView sets its own text again (e.g. setMovementMethod): keep the full text
            super.setText(text, type);
            return;
        }
        fullText = text != null ? text : "";
        expanded = false;
        if (ready) {
            show();
        } else {
            super.setText(text, type);
        }
    }

    private void show() {
        CharSequence text = fullText != null ? fullText : "";
        if (!expanded && trimLength > 0 && text.length() > trimLength) {
            // the character at index trimLength stays too, as in the library
            int end = trimLength + 1;
            if (Character.isHighSurrogate(text.charAt(end - 1))) {
                end--;
            }
            text = new SpannableStringBuilder(text, 0, end).append(READ_MORE);
        }
        displayed = text;
        super.setText(text, bufferType != null ? bufferType : BufferType.NORMAL);
    }
}
