/*
 * A signature pad view. Touch strokes are smoothed into a Path, shown live in onDraw, and copied
 * into an off-screen ARGB bitmap when the finger lifts. The bitmap and its Canvas come from
 * onSizeChanged, so drawing, loading and saving only take effect after the view has been sized.
 * Loads are posted to the view's message queue and check the canvas before drawing. saveSignature
 * writes the bitmap as a PNG named by a random UUID and stores that id in the sign or
 * customer_sign column, removing any older signature file and photo. customerMode picks which
 * columns and files are used, and the empty flag decides whether a save writes a file or only
 * clears.
 */
package com.dravanex.checklist.custom_views;

import app.checklist.core.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.DbObject;
import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.helper.ISettable;
import app.checklist.core.settings.AppSettings;
import com.dravanex.checklist.helper.DimenUtil;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.FileStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class DrawingView extends View {

	/**
	 * Off-screen layer holding every finished stroke and loaded image; stays null until the first
	 * onSizeChanged.
	 */
	private Bitmap bitmap;
	/**
	 * Draws into bitmap; clearDrawing rebinds it to a fresh bitmap rather than creating a new
	 * Canvas.
	 */
	private Canvas canvas;
	/**
	 * The stroke in progress; reset on each finger down and again after it is copied into the
	 * bitmap on finger up.
	 */
	private Path path;
	private Paint bitmapPaint;
	private Paint paint;
	// true until something has been drawn or loaded
	private boolean empty = true;
	/**
	 * Last accepted touch point, used as the control point of the next curve segment.
	 */
	private float lastX;
	private float lastY;
	// selects the customer signature fields instead of the inspector's
	private boolean customerMode = false;
	private Logger logger;
	
	public DrawingView(Context c) {
		super(c);

		initPaint(c);
	}

	public DrawingView(final Context c, AttributeSet attrs) {
		super(c, attrs);

		initPaint(c);
	}

	public DrawingView(final Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		initPaint(c);
	}

	/**
	 * Called by all three constructors: a dark gray, 6-pixel, round-capped, anti-aliased stroke.
	 * clearDrawing borrows this paint briefly and restores the dark gray color afterwards.
	 */
	public void initPaint(Context c) {
		path = new Path();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(Color.DKGRAY);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(6);
	}

	@Override
	protected void onSizeChanged(int w, int h, int old_w, int old_h) {
		super.onSizeChanged(w, h, old_w, old_h);

		getLogger().debug("SizeChanged: " + w + " - " + h);
		getLogger().debug("Old: " + old_w + " - " + old_h);

		// Every size change replaces the bitmap with a blank one of the new size, so anything
		// drawn or loaded earlier is dropped.
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Bitmap first, then the live path on top, so the stroke in progress is visible before it
		// is committed on finger up.
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		}
		canvas.drawPath(path, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		// Once a bitmap exists, the view reports the bitmap's size instead of the size the measure
		// specs produced.
		if (bitmap != null) {
			getLogger().debug("GotBmp: " + bitmap.getWidth() + " - " + bitmap.getHeight());
			w = bitmap.getWidth();
			h = bitmap.getHeight();
		}

		setMeasuredDimension(w, h);
	}

	private void extendStroke(float x, float y) {

		float dX = Math.abs(x - lastX);
		float dY = Math.abs(y - lastY);

		// A move shorter than 4 pixels on both axes is dropped and does not advance lastX/lastY,
		// so jitter accumulates until one axis passes the threshold. Each segment curves toward
		// the midpoint of the old and new points: from (10,10) to (20,14) it adds a curve ending
		// at (15,12).
		if (dX >= 4 || dY >= 4) {
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
		}
	}

	private void startStroke(float x, float y) {
		path.reset();
		path.moveTo(x, y);
		lastX = x;
		lastY = y;
	}

	private void finishStroke() {
		// Ends the stroke at the last accepted point, then commits it to the bitmap; canvas must
		// already exist, which needs a prior onSizeChanged.
		path.lineTo(lastX, lastY);

		canvas.drawPath(path, paint);
		path.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// Any touch, even a tap with no movement, marks the drawing as non-empty.
		empty = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startStroke(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			extendStroke(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			finishStroke();
			invalidate();
			break;
		}
		// Returning true for every action keeps this view receiving the rest of the gesture after
		// ACTION_DOWN.
		return true;
	}

	/**
	 * Decodes the file on the view's message queue and paints it into the bitmap; a missing file
	 * is shown as the not-found drawable instead.
	 */
	public void loadImage(final String fpName) {

		this.post(new Runnable() {
			@Override
			public void run() {
				File f = new File(fpName);
				String fn = f.getPath();

				boolean fileNotFound = !f.exists();

				Bitmap bmp = null;
				if (fileNotFound) {
					bmp = BitmapFactory.decodeResource(ChecklistActivity.getAppContext().getResources(), R.drawable.ic_file_not_found_gray);
				} else {
					bmp = BitmapFactory.decodeFile(fn);
				}

				if (bmp != null) {
					if (canvas != null) {
						int paddingX = 0;
						int paddingY = 0;
						// Scaling happens only when the image is taller than the view. It is
						// resized to the view width, keeping its aspect ratio: a 400-wide view and
						// an 800x1200 image give ratio 0.5 and a 400x600 copy.
						if (bmp.getHeight() > getHeight()) {
							float ratio = (float) getWidth() / (float) bmp.getWidth();
							float h = ratio * bmp.getHeight();
							int w = getWidth();
							// The not-found drawable is halved and centred instead. With h 600,
							// both w and h become 300, and in a 400-wide view paddingX = 200 - 150
							// = 50.
							if (fileNotFound) {
								w = (int) h / 2;
								h /= 2f;
								paddingX = (getWidth() / 2 - w / 2);
								paddingY = (int) (getHeight() / 2 - h / 2f);
							}
							Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, w, (int) h, false);
							canvas.drawBitmap(scaledBmp, paddingX, paddingY, null);
						} else {
							canvas.drawBitmap(bmp, 0, 0, null);
						}

						empty = false;

						getLogger().debug("Loaded successfully from " + fn);
					} else {
						getLogger().debug("Load failed Canvas NULL from " + fn);
					}

					// Invalidates even when canvas was null, so the view redraws whatever the
					// bitmap currently holds.
					invalidate();
				} else {
					getLogger().debug("Load failed BMP NULL from " + fn);
				}
			}
		});
	}

	/**
	 * Picks the inspector or customer signature file by customerMode and paints it into the
	 * bitmap; a null file means nothing is loaded.
	 */
	public void loadSignature(final ISettable settable) {
		this.post(new Runnable() {
			@Override
			public void run() {

				File f;
				if (!customerMode) {
					f = FileStorage.getSignFile(settable);
				} else {
					f = FileStorage.getCustomerSignFile(settable);
				}
				if (f == null) return;

				String fn = f.getPath();

				// A stored signature is later scaled to exactly these w by h values, so its own
				// aspect ratio is not kept.
				int h = (int) DimenUtil.convertPixels(getContext(), getHeight());
				int w = (int) DimenUtil.convertPixels(getContext(), getWidth());

				boolean fileNotFound = !f.exists();

				Bitmap bmp = null;
				if (fileNotFound) {     // transform file_not_found image to signpad dimens
					// The not-found drawable becomes a square whose side is half the converted
					// height; w holds that side and is reused for both paddings below.
					w = (int) DimenUtil.convertPixels(getContext(), getHeight()) / 2;
					h = (int) DimenUtil.convertPixels(getContext(), getHeight()) / 2;
					bmp = BitmapFactory.decodeResource(ChecklistActivity.getAppContext().getResources(), R.drawable.ic_file_not_found_gray);
					bmp = Bitmap.createScaledBitmap(bmp, w, w, true);
				} else {
					Bitmap src = BitmapFactory.decodeFile(fn);
					// An undecodable file ends the load without drawing or invalidating.
					if (src == null) {
						getLogger().error("Cannot get bitmap from file!");
						return;
					}
					bmp = Bitmap.createScaledBitmap(src, w, h, true);
				}

				if (bmp != null) {
					if (canvas != null) {
						int paddingX = 0;
						int paddingY = 0;
						if (fileNotFound) {        // align file_not_found image
							// paddingY also subtracts w because the not-found bitmap is square.
							paddingX = getWidth() / 2 - w / 2;
							paddingY = getHeight() / 2 - w / 2;
						}

						canvas.drawBitmap(bmp, paddingX, paddingY, null);

						empty = false;

						getLogger().debug("Loaded successfully from " + fn);
					} else {
						getLogger().debug("Load failed Canvas NULL from " + fn);
					}
					invalidate();
				} else {
					getLogger().debug("Load failed BMP NULL from " + fn);
				}
			}
		});
	}

	public void saveSignature(ISettable parent) {
		if (bitmap == null) return;
		File f;
		if (!customerMode) {
			f = FileStorage.getSignFile(parent);
		} else {
			f = FileStorage.getCustomerSignFile(parent);
		}

		// The resolved signature path must already exist. Otherwise the cannot-write message, with
		// a trailing 1, is shown and nothing is saved.
		if (f != null && !f.exists()) {
			Toast.makeText(ChecklistActivity.getAppContext(),
					ChecklistActivity.getAppContext().getResources().getString(StringIds.android_meldet) + " " + ChecklistActivity.getAppContext().getResources().getString(StringIds.cannot_write_file) + "1",
					Toast.LENGTH_LONG).show();
			return;
		}
		// The old signature is removed first: its column is nulled and persisted, the file is
		// deleted and the media helpers are told, then checkFile runs on the path.
		if (f != null && f.exists()) {
			if (!customerMode) {
				parent.Set("sign", null);
			} else {
				parent.Set("customer_sign", null);
			}

			// Failures here are printed only in debug builds, and the method still goes on to
			// write the new signature.
			try {
				if (!customerMode) {
					ChecklistActivity.getAppContext().getDatabaseHelper().saveColumn(parent, "sign");
				} else {
					ChecklistActivity.getAppContext().getDatabaseHelper().saveColumn(parent, "customer_sign");
				}
				ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(parent, true);

				f.delete();
				AttachmentFiles.scanFiles(ChecklistActivity.getAppContext(), new String[]{f.getPath()});
				AttachmentFiles.notifyFilesRemoved(ChecklistActivity.getAppContext(), new String[]{f.getPath()});
			} catch (Exception e) {
				if (AppSettings.debug) e.printStackTrace();
			}

			FileStorage.checkFile(f);
		}

		// When nothing was drawn, the method ends here and the signature stays cleared.
		if (!empty) {
			Object val = null;
			if (!customerMode) {
				val = parent.Get("sign_photo");
			} else {
				val = parent.Get("customer_sign_photo");
			}

			File delFile = null;

			// A photo to replace is found only for Inspection, InspectionItem and InspectionPoint
			// parents. Items and points use the inspector photo even in customer mode; any other
			// parent only logs.
			if (val != null) {
				if (parent instanceof Inspection) {
					if (!customerMode) {
						delFile = FileStorage.getSignPhotoFile((Inspection) parent);
					} else {
						delFile = FileStorage.getCustomerSignPhotoFile((Inspection) parent);
					}
				} else if (parent instanceof InspectionItem) {
					delFile = FileStorage.getSignPhotoFile((InspectionItem) parent);
				} else if (parent instanceof InspectionPoint) {
					delFile = FileStorage.getSignPhotoFile((InspectionPoint) parent);
				} else {
					getLogger().debug("Delete additional SignFile if i want to save a sign from drawing!", val);
				}
			}

			// The random UUID both names the PNG and becomes the stored signature value.
			UUID id = UUID.randomUUID();
			FileOutputStream out;
			try {
				// The PNG goes into an inspection_<id> folder under the work dir, using the owning
				// inspection's id for items and points. If no inspection is found, parentDir stays
				// null and the file is built from the bare name.
				File parentDir = null;
				if (parent instanceof Inspection) {
					parentDir = new File(FileStorage.getWorkDir(), "inspection_" + parent.GetId());
				} else if (parent instanceof InspectionItem) {
					DbObject insp = ((InspectionItem) parent).TryGetCorrespondingInspection();
					if (insp == null) {
						getLogger().warn("GetSignFilepath", "InspectionItem has NULL Inspection!");
					} else {
						parentDir = new File(FileStorage.getWorkDir(), "inspection_" + insp.GetId());
					}
				} else if (parent instanceof InspectionPoint) {
					DbObject insp = ((InspectionPoint) parent).TryGetCorrespondingInspection();
					if (insp != null) {
						parentDir = new File(FileStorage.getWorkDir(), "inspection_" + insp.GetId());
					} else {
						getLogger().warn("GetSignFilepath", "InspectionPoint has NULL Inspection!");
					}
				}

				File fnf = new File(parentDir, id + ".png");
				fnf.getParentFile().mkdirs();

				out = new FileOutputStream(fnf);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();

				if (!customerMode) {
					parent.Set("sign", id);
				} else {
					parent.Set("customer_sign", id);
				}
				// The photo column is nulled only when a photo file was resolved; both columns are
				// then persisted before the whole row.
				if (delFile != null) {
					parent.Set(!customerMode ? "sign_photo" : "customer_sign_photo", null);
				}

				if (!customerMode) {
					ChecklistActivity.getAppContext().getDatabaseHelper().saveColumn(parent, "sign_photo");
					ChecklistActivity.getAppContext().getDatabaseHelper().saveColumn(parent, "sign");
				} else {
					ChecklistActivity.getAppContext().getDatabaseHelper().saveColumn(parent, "customer_sign_photo");
					ChecklistActivity.getAppContext().getDatabaseHelper().saveColumn(parent, "customer_sign");
				}
				ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(parent, true);

				// The old photo file is deleted only after the database points at the new
				// signature.
				if (delFile != null) {
					delFile.delete();
					AttachmentFiles.scanFiles(ChecklistActivity.getAppContext(), new String[]{delFile.getPath()});
					AttachmentFiles.notifyFilesRemoved(ChecklistActivity.getAppContext(), new String[]{delFile.getPath()});
				}

				// Registers the new file as a PNG attachment; a failure here is printed but does
				// not stop the file notifications.
				FileAttachment a = FileAttachment.GetFrom(fnf, MimeTypeMap.getSingleton().getMimeTypeFromExtension("png".toLowerCase()));
				try {
					ChecklistActivity.getAppContext().getDatabaseHelper().saveFileAttachment(a);
				} catch (Exception e) {
					e.printStackTrace();
				}

				AttachmentFiles.notifyFileCreated(ChecklistActivity.getAppContext(), fnf.getPath());
				AttachmentFiles.notifyFileChanged(ChecklistActivity.getAppContext(),
						fnf.getPath(), null);

			} catch (Exception e) {
				// Any failure while writing or persisting shows the cannot-write message without
				// the trailing 1.
				if (AppSettings.debug) e.printStackTrace();
				Toast.makeText(ChecklistActivity.getAppContext(),
						ChecklistActivity.getAppContext().getResources().getString(StringIds.android_meldet) + " " + ChecklistActivity.getAppContext().getResources().getString(StringIds.cannot_write_file),
						Toast.LENGTH_LONG).show();
			}
		}

	}
	
	/**
	 * Writes the bitmap as a full-quality PNG to fnPath, or deletes that file while empty is true.
	 * The MIME type comes from the text after the last dot of the path.
	 */
	public void saveImage(String fnPath) {

		if (bitmap == null) return;
		
		try {
			File fn = new File(fnPath);
			FileStorage.checkFile(fn);
			
			// An empty view removes the earlier image at this path instead of writing a blank one.
			if (empty) {
				fn.delete();
				AttachmentFiles.scanFiles(ChecklistActivity.getAppContext(), new String[]{fn.getPath()});
				AttachmentFiles.notifyFilesRemoved(ChecklistActivity.getAppContext(), new String[]{fn.getPath()});
			} else {
				FileOutputStream out = new FileOutputStream(fn);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();

				AttachmentFiles.notifyFileCreated(ChecklistActivity.getAppContext(), fn.getPath());
				AttachmentFiles.notifyFileChanged(ChecklistActivity.getAppContext(),
						fn.getPath(), null);

					FileAttachment a = FileAttachment.GetFrom(fn, MimeTypeMap.getSingleton().getMimeTypeFromExtension(fnPath.substring(fnPath.lastIndexOf(".") + 1, fnPath.length()).toLowerCase()));
					try {
						ChecklistActivity.getAppContext().getDatabaseHelper().saveFileAttachment(a);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			getLogger().debug("Saved successfully to "+fn.getPath());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Replaces the bitmap with a new transparent one of the same size and binds the canvas to it.
	 * Without a canvas nothing is redrawn, but empty is still reset.
	 */
	public void clearDrawing() {
		if (canvas != null) {
			if (bitmap != null) {
				bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				canvas.setBitmap(bitmap);
				invalidate();
			} else {
				// Fills with white, then restores the stroke color, since the stroke paint is the
				// one borrowed.
				paint.setColor(Color.WHITE);
				canvas.drawPaint(paint);
				invalidate();
				paint.setColor(Color.DKGRAY);
			}
		}
		
		empty = true;
	}

		/**
		 * Takes the same steps as clearDrawing.
		 */
		public void clearDrawingFor(ISettable settable) {
		if (canvas != null) {
			if (bitmap != null) {
				bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				canvas.setBitmap(bitmap);
				invalidate();
			} else {
				paint.setColor(Color.WHITE);
				canvas.drawPaint(paint);
				invalidate();
				paint.setColor(Color.DKGRAY);
			}
		}

		empty = true;
	}

	public Logger getLogger() {
		if(logger == null) {
			logger = new Logger(DrawingView.class.getName());
		}
		return logger;
	}

	/**
	 * Set this before loadSignature or saveSignature; it chooses between the sign and
	 * customer_sign columns, files and photos.
	 */
	public void setCustomerMode(boolean customerMode) {
		this.customerMode = customerMode;
	}
}
