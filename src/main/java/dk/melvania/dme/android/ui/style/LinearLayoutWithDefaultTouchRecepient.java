package dk.melvania.dme.android.ui.style;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that passes touch events none of its children handled on to a
 * default recipient set with {@link #setDefaultTouchRecepient(View)}.
 * <p>
 * The events are fed into the recipient's
 * {@link View#dispatchTouchEvent(MotionEvent)}, translated into its coordinate
 * system with {@link #offsetRectIntoDescendantCoords(View, Rect)}.
 */
public class LinearLayoutWithDefaultTouchRecepient extends LinearLayout {
  private View mDefaultTouchRecepient;
  private final Rect mTempRect = new Rect();

  public LinearLayoutWithDefaultTouchRecepient(Context context) {
    super(context);
  }

  public LinearLayoutWithDefaultTouchRecepient(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setDefaultTouchRecepient(View defaultTouchRecepient) {
    mDefaultTouchRecepient = defaultTouchRecepient;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Without a recipient this behaves exactly like a plain LinearLayout.
    if (mDefaultTouchRecepient == null) {
      return super.dispatchTouchEvent(event);
    }

    // Children get the first chance, and only an event none of them consumed reaches the default
    // recipient.
    if (super.dispatchTouchEvent(event)) {
      return true;
    }

    // translate the event into the recipient's coordinate system
    mTempRect.set(0, 0, 0, 0);
    // The rect starts at zero, so its left and top end up holding this layout's origin in
    // recipient coordinates. For example, a recipient at (10, 20) gives (-10, -20), and a touch at
    // (15, 25) becomes (5, 5).
    offsetRectIntoDescendantCoords(mDefaultTouchRecepient, mTempRect);
    // The event is moved in place, so the caller sees the translated coordinates afterwards.
    event.setLocation(event.getX() + mTempRect.left, event.getY() + mTempRect.top);
    return mDefaultTouchRecepient.dispatchTouchEvent(event);
  }
}
