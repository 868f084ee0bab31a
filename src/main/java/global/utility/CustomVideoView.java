/*
 * Plays video like VideoView, but consumes every touch and key and reports each touch-down and
 * key-down to an optional listener.
 */
package global.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * VideoView that tells a listener of any touch or key event on it.
 */
public class CustomVideoView extends VideoView {
    public interface AnyEventListener {
        void onEvent();
    }

    private AnyEventListener mListener;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnyEventListener(AnyEventListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // One touch is one event, not each of its moves.
        return ev.getAction() != MotionEvent.ACTION_DOWN || onEvent();
    }

    /**
     * Every key, back and volume included, is consumed and reported, so none reaches the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return onEvent();
    }

    /**
     * Returns true even with no listener set, so events are consumed either way.
     */
    private boolean onEvent() {
        if (mListener != null) {
            mListener.onEvent();
        }
        return true;
    }
}
