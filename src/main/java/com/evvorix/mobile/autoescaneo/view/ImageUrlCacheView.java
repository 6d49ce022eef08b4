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
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;

/**
 * ImageView that shows a picture from a URL. The file is saved in the app's private storage under
 * the URL's path, each '/' made '_', and reused on later loads.
 */
public class ImageUrlCacheView extends ImageView {
	
	protected boolean sentinelle;
	private String url = "";
	
	private String fileName = "";
	
	private TacheTelechargerImg dowloadTask;
	private int sizeImg = -1;
	
	protected SoftReference<BitmapDrawable> imageDraw = null;
	private boolean cataKit = false;
	
	public ImageUrlCacheView(Context context) {
		super(context);
		init(context);
	}
	
	public ImageUrlCacheView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ImageUrlCacheView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public ImageUrlCacheView(Context context, boolean catakit) {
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
	
	public void flushCash() {
		dowloadTask.flushCach();
	}
	
	public void copy(View v) {
		((ImageUrlCacheView)v).setUrl(getUrl());
		if(getUrl().equalsIgnoreCase("")) {
		} else {
			((ImageUrlCacheView)v).getImg();
		}
	}
	
	public void forceImgHeight(int px) {
		setMaxHeight(px);
		setMinimumHeight(px);
	} 
	
	public void getImg() {
		// An empty url means there is nothing to load. getImg("") then falls through to the stored
		// url.
		if(!url.equalsIgnoreCase("")) {
			getImg("");
		}
	}


	public void getImg(String newUrl) {
		getImg(newUrl, true);
	}
	
	/**
	 * newUrl is downloaded only while the stored url is empty; otherwise the stored url wins. Once
	 * a drawable is held, it is shown again without a new download. The view's one task downloads
	 * only once, so a call after a download that gave no drawable changes nothing.
	 */
	public void getImg(String newUrl, boolean cacheEnable) {
		if(imageDraw == null && "".equals(url) && dowloadTask.getStatus() == AsyncTask.Status.PENDING)
			dowloadTask.execute(newUrl, "" + cacheEnable);
		 else {
			 if(imageDraw == null && dowloadTask.getStatus() == AsyncTask.Status.PENDING)
				 dowloadTask.execute(url, "" + cacheEnable);
			 else if(imageDraw != null)
				 setImageDrawable(imageDraw.get());
		 }
	}
	
	public void init(Context context) {
		android.util.Log.d(null, "INIT PARENT");
		if (!cataKit) 
			setImageResource(R.drawable.ic_launcher);
		setScaleType(ScaleType.FIT_XY);
		// An AsyncTask can be executed only once, so this instance serves a single download for
		// the life of the view.
		dowloadTask = new TacheTelechargerImg(context);
	}
	
	public void setImageCenterInside(ScaleType scaleParam) {
		setScaleType(scaleParam);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	private class TacheTelechargerImg extends AsyncTask<String, Integer, String> {
		
		Context context = null;
		
		public TacheTelechargerImg(Context context) {
			this.context = context;
		}
		
		public void flushCach() {
			
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL(params[0]);
				// The second parameter carries the cache flag as text. "false" forces a fresh
				// download over an existing file.
				boolean cacheEnable = Boolean.parseBoolean(params[1]);
				String nomFichierBrut = url.getFile();
				// The path "/img/photo.jpg" gives the file name "_img_photo.jpg", so URLs ending in
				// the same name in different folders keep files of their own.
				fileName = nomFichierBrut.replace('/', '_');
				if(!context.getFileStreamPath(fileName).exists() || !cacheEnable) {
					URLConnection connection = url.openConnection();
					connection.connect();
					int taille = connection.getContentLength();
					InputStream input = new BufferedInputStream(connection.getInputStream());
					
					OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
					byte[] data = new byte[4096];
					long totale = 0;
					int compteur;
					while((compteur = input.read(data)) != -1) {
						totale += compteur;
						// Percentage of bytes read: 2048 of 8192 bytes gives 25. A content length
						// of 0 throws here and ends in the catch below.
						Integer progress[] = {(int)((totale*100)/taille)};
						publishProgress(progress);
						output.write(data, 0, compteur);
					}     
					output.flush();
					output.close();
					input.close();
				}
				
				// The drawable is always decoded from the saved file, so a cached file and a fresh
				// download reach the view the same way.
				InputStream saved = context.openFileInput(fileName);
				imageDraw = new SoftReference<BitmapDrawable>(new BitmapDrawable(saved));
				saved.close();
			} catch (Exception e) {
				// Failures are logged and the view keeps its current image. The file is deleted,
				// so that a download cut short is not later taken for the cached picture.
				e.printStackTrace();
				context.deleteFile(fileName);
			}
			
			return null;
			
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(imageDraw != null) {
				setImageDrawable(imageDraw.get());
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
	}

}
