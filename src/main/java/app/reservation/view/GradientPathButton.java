/*
 * Draws a TextView with a rounded, gradient-filled rectangle whose sides can run past the view's
 * edges. The constructor builds the shader and the closed fill path once, from the given size and
 * shape. onTouch is registered as the view's own listener and returns false, so Android then calls
 * onTouchEvent. That method sets the colours to a grey pressed pair or back to the constructor's
 * colours, rebuilds the shader and redraws.
 */
package app.reservation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.List;

public class GradientPathButton extends TextView implements View.OnTouchListener{

	public long rowId;

	List<Point> slots = new ArrayList<Point>();
	Paint fillPaint = new Paint();
	Paint strokePaint = new Paint();

	Path fillPath = new Path();
	Path strokePath = new Path();
    
	public int tagValue;	
		
	int idleColor = Color.argb(255, 110, 110, 110);
	int pressedColor = Color.argb(255, 145, 145, 145);
	/**
	 * The rest colours keep the constructor's values, so a released touch can restore them after
	 * the pressed greys.
	 */
	int topColor, restTopColor, bottomColor, restBottomColor, restStrokeColor;
	
	LinearGradient gradient;
	
	CornerPathEffect cornerEffect;
	
	public GradientPathButton(final Context context, long id, CutShape cuts, int width, int height, float displayDensity, 
			int clrTop, int clrBottom, int clrStroke, int tag) {		

		super(context);
				
		this.rowId = id;
		this.tagValue = tag;
		this.topColor = clrTop;
		this.restTopColor = clrTop;
		this.bottomColor = clrBottom;
		this.restBottomColor = clrBottom;
		this.restStrokeColor = clrStroke;
				
		// The gradient runs from y 0 to height/2 with stops at 0.5 and 1. For a height of 80, the
		// top colour fills y 0–20, blends into the bottom colour by y 40, and is clamped below
		// that.
		gradient = new LinearGradient(0, 0, 0, (height + 0) / 2, 
						new int[]{this.topColor, this.bottomColor}, 
						new float[]{0.5f, 1}, 
						Shader.TileMode.CLAMP);
		fillPaint.setShader(gradient);
		
		strokePaint.setColor(this.restStrokeColor);
		this.setBackgroundColor(0x112233);		
		this.setPadding(0, 0, 0, 0);
						
		cornerEffect = new CornerPathEffect(context.getResources().getDimensionPixelSize(R.dimen.rsvBtn_cornerRadius));

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeCap(Paint.Cap.ROUND);
		
		fillPaint.setStrokeWidth(0.0f);
		
		fillPaint.setStrokeJoin(Paint.Join.ROUND);
		fillPaint.setStrokeCap(Paint.Cap.ROUND);
		
		fillPaint.setPathEffect(cornerEffect);
		
		fillPaint.setAntiAlias(true);
		
		// topMargin is the pixel dimension divided by density. The path spans from y = height -
		// 0.2*topMargin to y = 1.8*topMargin, so a height of 80 with a topMargin of 10 gives y 78
		// and 18.
		Float topMargin = context.getResources().getDimensionPixelSize(R.dimen.reserv_btn_topMargin) / displayDensity;
		
		Float top1, bottom1;
		top1 = height - (topMargin * 0.2f); 
		bottom1 = topMargin * 1.8f; 
		
		Float leftCut;
		Float rightCut;
		
		{	// default margins
			// The default edges sit 5 pixels inside each side. Only the SQUARE cut values change
			// them below, so the SLASH values keep this rectangle.
			leftCut = 5.0f;
			rightCut = width - 5.0f;
		}	

		// cut sides extend past the view bounds
		if(cuts == CutShape.SQUARE_LEFT_CUT || cuts == CutShape.SQUARE_LR_CUT) {
			leftCut = (float) -15f;
		}
		if(cuts == CutShape.SQUARE_RIGHT_CUT || cuts == CutShape.SQUARE_LR_CUT) { 
			rightCut += 15.0f;
		}
		
		fillPath.moveTo(leftCut, top1);
		fillPath.lineTo(leftCut, bottom1);
		fillPath.lineTo(rightCut, bottom1);
		fillPath.lineTo(rightCut, top1);
		fillPath.lineTo(leftCut, top1);						// back to the start, and close
		fillPath.close();
		
		this.setOnTouchListener(this);
		
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);

		canvas.drawPath(fillPath, fillPaint);
		canvas.drawPath(strokePath, strokePaint);
		
		// The text size is set on every draw, to 12 in TextView's default scaled-pixel unit.
		this.setTextSize(12);
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Returning false lets the event go on to onTouchEvent, which rebuilds the shader. This
		// method on its own only updates the colour fields before invalidating.
		switch (event.getAction()) {
		  case MotionEvent.ACTION_DOWN: {
			  topColor = idleColor;
			  bottomColor = pressedColor;
			  break;
		  }
		  case MotionEvent.ACTION_UP:
		  case MotionEvent.ACTION_CANCEL:
		  case MotionEvent.ACTION_OUTSIDE: {
			  strokePaint.setColor(restStrokeColor);
			  topColor = restTopColor;
			  bottomColor = restBottomColor;
			  
			  break;
		  }
		}

		this.invalidate();

		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction()) {
		  case MotionEvent.ACTION_DOWN: {
			  topColor = idleColor;
			  bottomColor = pressedColor;
			  break;
		  }
		  case MotionEvent.ACTION_UP:
		  case MotionEvent.ACTION_OUTSIDE: {
			  topColor = restTopColor;
			  bottomColor = restBottomColor;
			  strokePaint.setColor(restStrokeColor);
			  break;
		  }
		}
		
		// The shader is rebuilt from the current colours and the view's height at event time,
		// because a gradient keeps the colours it was created with.
		gradient = new LinearGradient(0, 0, 0, (this.getHeight() - 0) / 2,	 
				new int[]{this.topColor, this.bottomColor}, 
				new float[]{0.5f, 1}, 
				Shader.TileMode.CLAMP);

		fillPaint.setShader(gradient);		
		this.invalidate();
		
		return super.onTouchEvent(event);
	}
	
}
