/*
 * Handles touches on a TextView's links as LinkMovementMethod does, except that a tapped URLSpan
 * is passed to an OnUrlClickListener as a Uri instead of running the span's own click. On press,
 * the text of the link under the finger is selected so it shows as highlighted. On release, the
 * click is dispatched and the selection is cleared. Without a listener, and for other clickable
 * spans, the span's onClick runs.
 */
package jp.ixvabex.bootstrap.utils.link;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod で url クリック時に Intent.ACTION_VIEW する処理を停止し、
 * 任意の処理に切り替えるためのメソッド
 */
public class MutableLinkMovementMethod extends LinkMovementMethod {

    public interface OnUrlClickListener {
        /**
         * Url クリック時に呼び出されます
         *
         * @param view クリックされたテキスト
         * @param uri  クリックされた Url
         */
        void onUrlClick(TextView view, Uri uri);
    }

    OnUrlClickListener listener = null;

    public void setOnUrlClickListener (OnUrlClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns the touch point into layout coordinates. For example, a touch at x 50 in a
            // view with 10 px of left padding, scrolled 5 px, gives x 45.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Finds the spans covering the touched character; only the first one is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {

                    // URLSpan だったら処理を切り替える
                    if(link[0] instanceof URLSpan && listener != null) {
                        Uri uri = Uri.parse(URLSpan.class.cast(link[0]).getURL());
                        listener.onUrlClick(widget, uri);
                    } else {
                        link[0].onClick(widget);
                    }
                    Selection.removeSelection(buffer);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }

                // Returning true consumes the event, so the base class does not handle the link
                // touch a second time.
                return true;

            } else {

                Selection.removeSelection(buffer);
            }
        }

        // Moves and other actions, and touches that hit no link, fall through to the base class.
        return super.onTouchEvent(widget, buffer, event);
    }
}
