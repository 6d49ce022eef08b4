/*
 * Shows a picture fetched from a URL, stored in the app's private files under the URL path with
 * '/' turned into '_', and reused whenever that file already exists. getImg picks which URL to
 * load and starts the view's single background task. doInBackground downloads the file if needed
 * and decodes it into imageDraw; onPostExecute then shows it and, when aspectFill is set, resizes
 * the layout through setLargeurFillParent. fileName and imageDraw are shared between the task and
 * the view, and flushCash deletes the file named by the last run.
 */
package com.evvorix.mobile.autoescaneo.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.evvorix.mobile.autoescaneo.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Variant that keeps a strong reference to the drawable. When aspectFill is set, it sizes the
 * layout to the dimension resources held in dimenWidth and dimenHeight.
 */
public class ImageUrlCacheViewForceResize extends ImageView {
	
	protected boolean sentinelle;
	private String url = "";
	
	private String fileName = "";
	/**
	 * Created once in init, and an AsyncTask runs only once, so each view fetches at most one
	 * image in its lifetime.
	 */
	private TacheTelechargerImg dowloadTask;
	/**
	 * Resource ids, not pixels: setLargeurFillParent turns them into pixel sizes for the target
	 * layout.
	 */
	private int dimenWidth = R.dimen.marge_60;
	private int dimenHeight = R.dimen.marge_60;
	
	/**
	 * Held strongly, so once set it stays available to getImg and setLargeurFillParent.
	 */
	protected BitmapDrawable imageDraw = null;
	/**
	 * Read in onPostExecute after a successful decode to decide whether the layout is resized.
	 */
	public boolean aspectFill = true;
	private boolean cataKit = false;
	
	public ImageUrlCacheViewForceResize(Context context) {
		super(context);
		init(context);
	}
	
	public ImageUrlCacheViewForceResize(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ImageUrlCacheViewForceResize(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public ImageUrlCacheViewForceResize(Context context, boolean catakit) {
		super(context);
		this.cataKit = catakit;
		init(context);
	}
	
	public synchronized String getUrl() {
		return url;
	}
	
	public synchronized void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Removes the cached file whose name the task last computed; before any download that name is
	 * empty.
	 */
	public void flushCash() {
		dowloadTask.flushCach();
	}
	
	/**
	 * The target gets this view's url and starts its own load only when that url is non-empty.
	 */
	public void copy(View v) {
		((ImageUrlCacheViewForceResize)v).setUrl(getUrl());
		if(getUrl().equalsIgnoreCase("")) {
		} else {
			((ImageUrlCacheViewForceResize)v).getImg();
		}
	}
	
	public void forceImgHeight(int px) {
		setMaxHeight(px);
		setMinimumHeight(px);
	} 
	
	/**
	 * Passes an empty newUrl, so the non-empty stored url is the one downloaded.
	 */
	public void getImg() {
		if(!url.equalsIgnoreCase("")) {
			getImg("");
		}
	}


	public void getImg(String newUrl) {
		
			// Same rule as the cached view, but without a cache flag: an existing file is always
			// reused. The view's one task downloads only once.
			if(imageDraw == null && "".equals(url) && dowloadTask.getStatus() == AsyncTask.Status.PENDING)
				dowloadTask.execute(newUrl);
			 else {
				 if(imageDraw == null && dowloadTask.getStatus() == AsyncTask.Status.PENDING)
					 dowloadTask.execute(url);
				 else if(imageDraw != null)
					 setImageDrawable(imageDraw);
			 }
	}
	
	public void init(Context context) {
		android.util.Log.d(null, "INIT PARENT");
		if (!cataKit) 
			setImageResource(R.drawable.ic_launcher);
		setScaleType(ScaleType.FIT_XY);
		dowloadTask = new TacheTelechargerImg(context);
	}
	
	public void setImageCenterInside(ScaleType scaleParam) {
		setScaleType(scaleParam);
	}
	
	/**
	 * The result depends only on the dimension resources and imageDraw, which must be non-null
	 * here. For a 60 px dimension and a 120 px wide drawable, the scale is 0.5, so the width
	 * becomes 120 × 0.5 = 60. In effect the layout takes the dimension sizes, up to int
	 * truncation.
	 */
	public void setLargeurFillParent(float scaleLargeur) {
		float scaleHauteur;
		
		scaleLargeur  = (float) getContext().getResources().getDimensionPixelSize(dimenWidth) / imageDraw.getIntrinsicWidth(); 
		scaleHauteur = (float) getContext().getResources().getDimensionPixelSize(dimenHeight) / imageDraw.getIntrinsicHeight();
		if(getLayoutParams() != null) {
			getLayoutParams().height = (int) (imageDraw.getIntrinsicHeight() * scaleHauteur);
			getLayoutParams().width = (int) (imageDraw.getIntrinsicWidth() * scaleLargeur) ;
			android.util.Log.d(null, "SCALE = " + scaleLargeur + " & Intrinsic W = " + imageDraw.getIntrinsicWidth() + " & Intrinsic H = " + imageDraw.getIntrinsicHeight() +
					" & LayoutW = " + getLayoutParams().width + " & LayoutH = " + getLayoutParams().height);
		} else
			android.util.Log.d(null, "setFill() avec LayoutParams null !?!");
	}
	
	public synchronized int getDimenWidth() {
		return dimenWidth;
	}
	public synchronized void setDimenWidth(int dimenWidth) {
		this.dimenWidth = dimenWidth;
	}
	
	public synchronized int getDimenHeight() {
		return dimenHeight;
	}
	public synchronized void setDimenHeight(int dimenHeight) {
		this.dimenHeight = dimenHeight;
	}
	
	
	private class TacheTelechargerImg extends AsyncTask<String, Integer, String> {
		
		Context context = null;
		
		public TacheTelechargerImg(Context context) {
			this.context = context;
		}
		
		/**
		 * Uses the fileName field written by doInBackground, so it targets the last URL this view
		 * fetched.
		 */
		public void flushCach() {
			if(context.getFileStreamPath(fileName).exists() )
				context.deleteFile(fileName);
		}
		
		
		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL(params[0]);
				String nomFichierBrut = url.getFile();
				// "/img/photo.jpg" is stored as "_img_photo.jpg", so a name in another folder is
				// another file.
				fileName = nomFichierBrut.replace('/', '_');
				// A file that already exists is trusted as complete, because the catch block
				// deletes any partial file.
				if(!context.getFileStreamPath(fileName).exists()) {
					URLConnection connection = url.openConnection();
					connection.connect();
					// The length reported by the server is used only to compute the percentage
					// sent through publishProgress.
					int taille = connection.getContentLength();
					InputStream input = new BufferedInputStream(connection.getInputStream());
					OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
					byte[] data = new byte[1024];
					long totale = 0;
					int compteur;
					while((compteur = input.read(data)) != -1) {
						totale += compteur;
						Integer progress[] = {(int)((totale*100)/taille)};
						publishProgress(progress);
						output.write(data, 0, compteur);
					}     
					output.flush();
					output.close();
					input.close();
				}
				
				InputStream saved = context.openFileInput(fileName);
				// Set on the worker thread; onPostExecute reads it on the UI thread after this
				// method returns.
				imageDraw = new BitmapDrawable(saved);
				saved.close();
				
			} catch (Exception e) {
				e.printStackTrace();
				// A download cut short must not stay to be taken for the cached picture.
				context.deleteFile(fileName);
			}
			
			return null;
			
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(imageDraw != null) {
				setImageDrawable(imageDraw);
				if(aspectFill) {
					// The screen-width ratio passed here is recomputed from dimenWidth inside
					// setLargeurFillParent.
					float scaleLargeur  = (float) getResources().getDisplayMetrics().widthPixels/imageDraw.getIntrinsicWidth();
					setLargeurFillParent(scaleLargeur);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
	}

}
