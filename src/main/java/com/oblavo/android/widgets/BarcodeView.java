package com.oblavo.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Custom {@link ImageView} to display the barcode. When the display width
 * message flag is set, it draws a message telling the user to rotate the
 * phone.
 */
public class BarcodeView extends ImageView {
	private boolean displayWidthMessage;

	public BarcodeView(Context context) {
		super(context);
	}

	public BarcodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BarcodeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (getDisplayWidthMessage()) {
			// This draws the message to the canvas while covering the
			// underlying bitmap

			Rect rect = canvas.getClipBounds();
			
			int leftMargin = rect.left;
			// The band is 25px tall and ends at the vertical middle. For a 400px-high clip it
			// spans 175 to 200.
			int top = (rect.bottom - rect.top) / 2 - 25;
			int bottom = top + 25;
			int right = rect.right;
			
			Paint claro = new Paint();
			claro.setColor(Color.BLACK);
			claro.setStyle(Paint.Style.FILL);
			canvas.drawRect(leftMargin, top, right, bottom, claro);

			Paint texto = new Paint();
			texto.setColor(Color.RED);
			texto.setStyle(Paint.Style.FILL);

			String rotate = "Rotate phone to scan entire barcode.";
			float textWidth = texto.measureText(rotate);
			// Centres the text horizontally. With a 480px width and 200px of text, x is 140.
			int x = (int) ((right - leftMargin - textWidth) / 2);
			 
			// The baseline is 5px above the band's bottom, keeping the glyphs inside the 25px
			// strip.
			canvas.drawText(rotate, x, bottom - 5, texto);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public boolean getDisplayWidthMessage() {
		return displayWidthMessage;
	}

	/**
	 * Does not call invalidate(), so the change shows only on the next redraw.
	 */
	public void setDisplayWidthMessage(boolean displayWidthMessage) {
		this.displayWidthMessage = displayWidthMessage;
	}
}
