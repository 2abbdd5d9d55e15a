/*
 * Shows its image clipped to a circle, inside an optional border ring sized from the view. The
 * three image setters put the bitmap into mBitmap and, like onSizeChanged, call setup, which
 * builds a BitmapShader scaled and centred like CENTER_CROP. Until both a bitmap and a non-zero
 * size exist, setup only invalidates, so whichever of the two arrives last builds the shader.
 * onDraw fills a circle with that shader and strokes the border around it.
 */
package com.velrerex.reader.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velrerex.reader.R;

/**
 * 圆形头像（只支持CENTER_CROP）
 */
public class CircleImageView extends ImageView {
	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mBorderWidth;
	private Bitmap mBitmap;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
		// super is called directly because the overridden setScaleType only checks the type and
		// never applies it.
		super.setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		if (scaleType != ScaleType.CENTER_CROP)
			throw new IllegalArgumentException("ScaleType " + scaleType + " not supported.");
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mBitmap = toBitmap(drawable);
		setup();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mBitmap = bm;
		setup();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		mBitmap = toBitmap(getDrawable());
		setup();
	}

	private static Bitmap toBitmap(Drawable d) {
		if (d == null)
			return null;
		if (d instanceof BitmapDrawable)
			return ((BitmapDrawable) d).getBitmap();
		// A drawable that reports no intrinsic size (-1) is still rendered, into a bitmap of at
		// least 1x1, so createBitmap never gets a zero or negative size.
		int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		d.setBounds(0, 0, w, h);
		d.draw(c);
		return b;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setup();
	}

	/** 按CENTER_CROP把图片铺满控件 */
	private void setup() {
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
			invalidate();
			return;
		}
		BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		float bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
		// Taking the larger ratio makes the bitmap cover the view: a 200x100 bitmap in a 100x100
		// view gives scale max(0.5, 1) = 1, and the translate of (100 - 200) / 2 = -50 centres the
		// overflow.
		float scale = Math.max(getWidth() / bw, getHeight() / bh);
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate((getWidth() - bw * scale) / 2, (getHeight() - bh * scale) / 2);
		shader.setLocalMatrix(m);
		mBitmapPaint.setShader(shader);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null)
			return;
		// r is half the shorter side; the image circle shrinks by the whole border width, and the
		// stroke, centred at r - width/2, spans from the image edge out to r. For a 100x80 view
		// with a 4 px border: image radius 36, stroke centred at 38 covering 36 to 40.
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		canvas.drawCircle(cx, cy, r - mBorderWidth, mBitmapPaint);
		if (mBorderWidth > 0)
			canvas.drawCircle(cx, cy, r - mBorderWidth / 2f, mBorderPaint);
	}
}
