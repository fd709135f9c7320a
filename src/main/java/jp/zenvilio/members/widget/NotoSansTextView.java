/*
 * TextView that switches to the Noto Sans UI Regular font from app assets when it is built with
 * XML attributes. The code-only constructor passes null attributes, so those views keep the
 * default typeface.
 */
package jp.zenvilio.members.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.zenvilio.members.R;

public class NotoSansTextView extends TextView {
    public NotoSansTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public NotoSansTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(attrs);
    }

    public NotoSansTextView(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.NotoSansTextView);

            // Each view loads its own Typeface from the asset file without going through
            // FontCache, so every inflated instance reads the font again.
            Typeface regular = Typeface.createFromAsset(getContext().getAssets(),
                            "fonts/NotoSansUI-Regular.ttf");
            setTypeface(regular);
            a.recycle();
        }
    }
}
