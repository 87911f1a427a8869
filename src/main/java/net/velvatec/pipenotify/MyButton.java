package net.velvatec.pipenotify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A category button of the main screen. Its count is drawn in white on a fill of the colour given
 * to setColor; a button whose setColor is never called keeps a grey fill.
 */
public class MyButton extends Button {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        fill.setColor(0xff606060);
        setTextColor(0xffffffff);
    }

    public void setColor(int argb) {
        fill.setColor(argb);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = getHeight() / 4f;
        canvas.drawRoundRect(2, 2, getWidth() - 2, getHeight() - 2, r, r, fill);
        super.onDraw(canvas);
    }
}
