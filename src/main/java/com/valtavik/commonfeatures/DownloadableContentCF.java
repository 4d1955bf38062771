/*
 * Downloads a content pack from a URL into the app's files directory, unpacks it into an "update"
 * subdirectory and reports the outcome to native code through SDLActivity.nativeCall. initInstance
 * must run first: it stores the host activity and the singleton that the nested tasks reach
 * through getInstance. download_DLC_Pack starts DownloadFileAsync, which saves the file and, only
 * if downloadCount reaches 100, calls unzip_DLC_Pack to start ExtractFileAsync. The two tasks
 * share static state: the progress dialog, the saved file name and the progress percent.
 * get_DLC_xml later reads the assets.xml that the extracted pack provides.
 */
package com.valtavik.commonfeatures;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.valtavik.eve.NativeHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.libsdl.app.SDLActivity;

@SuppressWarnings("unused")

public class DownloadableContentCF extends Activity {
	/**
	 * Host activity set by initInstance; several methods cast it to SDLActivity, so the host must
	 * be one.
	 */
	public static Activity 				g_activity 			= null;
	private static DownloadableContentCF g_instance 		= null;
	private static ProgressDialog			mProgressDialog		= null;
	/**
	 * Name of the last downloaded file, set by the download task and read by unzip_DLC_Pack and by
	 * the extraction cleanup.
	 */
	static String							mFileName;
	/**
	 * Last download percent; the download task's onPostExecute unpacks only when this is exactly
	 * 100.
	 */
	static int								downloadCount		= 0;
	/**
	 * Read by the download task on failure to decide whether to show the connection alert.
	 */
	static boolean							useErrorPrompt		= false;
	
	public static boolean					m_isDownloadFinish	= false;
	
	/**
	 * Calling this again replaces both the stored activity and the singleton.
	 */
	public static void initInstance(Activity p_activity) {
		if (p_activity == null) {
			throw new IllegalArgumentException("Gaia Common Features: No activity defined for initialization.");
		}
		g_activity = p_activity;
		g_instance = new DownloadableContentCF();
	}
	
	public static DownloadableContentCF getInstance() {
		return g_instance;
	}
	
/******************** - Implemented Methods - *********************/
	
	public void download_DLC_Pack(String p_Url, boolean p_usePrompt)
	{
		// With no network, no task starts and no native callback fires; the prompt flag below is
		// still stored.
		if (((SDLActivity)g_activity).isNetworkAvailable())
		{
			// Reset so that a stale 100 from an earlier run cannot trigger unpacking.
			downloadCount = 0;
			new DownloadFileAsync().execute(p_Url);			
		}
		useErrorPrompt = p_usePrompt;
	}
	
	public void showProgressDialog(final String p_msg) {
		// Dialogs must be built on the UI thread; runOnUiThread may post the work, so
		// mProgressDialog can still be null when this returns.
		g_activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	mProgressDialog = new ProgressDialog(g_activity);
	        	mProgressDialog.setMessage(p_msg);
	        	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        	mProgressDialog.setCancelable(false);
	        	mProgressDialog.show();
	        }
	    });
	}
	
	public static void showAlert() {
		g_activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	new AlertDialog.Builder(g_activity)
	    			.setTitle("No Internet Connection")
	    			.setMessage("Please check your connection and Try Again")
	    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					// Do nothing
	    				}
	    			})
	    			.setIcon(android.R.drawable.ic_dialog_alert).show();
	        }
	    });
	}
	
	public void hideProgressDialog() {
		g_activity.runOnUiThread(new Runnable() {
	        public void run() {
	        	// The null check makes a second hide, or a hide before any show, do nothing.
	        	if(mProgressDialog != null)
	        	{
	        		mProgressDialog.dismiss();
	        		mProgressDialog = null;
	        	}
	        }
	    });
	}
	
	/**
	 * Reads line by line and appends "\n" after each line, so CRLF endings become LF and a final
	 * newline is added even if the input had none; an empty stream gives "".
	 */
	private String convertStreamToString(InputStream p_is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(p_is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}
	
	public String getStringFromFile(String p_filePath) throws Exception {
		File fl = new File(p_filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		// Make sure you close all streams.
		fin.close();
		return ret;
	}
	
	public void unzip_DLC_Pack() throws IOException
	{
		// Relies on mFileName from the last download; the zip sits directly in the files directory
		// and unpacks into files/update.
		File file = new File(g_activity.getFilesDir() + "/" + mFileName);
		File filePath = new File(g_activity.getFilesDir() + "/" + "update");
		new ExtractFileAsync(file, filePath).execute();
	}
	
	/**
	 * Gives an empty string when assets.xml is absent or cannot be read; read errors are only
	 * printed.
	 */
	public String get_DLC_xml()
	{
		String data = "";
		File xml = new File(g_activity.getFilesDir() + "/update/assets.xml");
		if (xml.exists())
		{
			try {
				data = getStringFromFile(g_activity.getFilesDir()
						+ "/update/assets.xml");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	
/******************** - Private Classes - *********************/
	
	static class ExtractFileAsync extends AsyncTask<Void, Integer, Integer> {
		private File zipFile;
		private File location;
		
		public ExtractFileAsync(File p_zipFile, File p_location)
		{
			this.zipFile = p_zipFile;
			this.location = p_location;
		}
		 
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DownloadableContentCF.getInstance().showProgressDialog("Extracting Update...");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The zip's size on disk is the denominator for the progress percent.
			final long total_len = zipFile.length();
			long total_installed_len = 0;
			InputStream is = null;
			ZipInputStream zis = null;
			try {
				is = new FileInputStream(zipFile);
				zis = new ZipInputStream(new BufferedInputStream(is));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return 0;
			}
			
			try 
			{
				final int ZIP_BUFFER = 8192;
				ZipEntry ze;
				byte[] buffer = new byte[ZIP_BUFFER];
				// The trailing separator keeps a sibling path such as ".../update2" from passing
				// the prefix check below.
				String locationPath = location.getCanonicalPath() + File.separator;
				
				while ((ze = zis.getNextEntry()) != null) 
				{
					// zapisz plik			
					File file = new File(location, ze.getName());
					// Reject entries that would be written outside the target directory
					if (!file.getCanonicalPath().startsWith(locationPath))
						throw new IOException("Zip entry outside target directory: " + ze.getName());
		            File dir = ze.isDirectory() ? file : file.getParentFile();
		            
		            // Progress adds compressed sizes: entries totalling 512 compressed bytes in a
		            // 2048-byte zip give (512*100)/2048 = 25.
		            total_installed_len += ze.getCompressedSize();
		            
		            int percent = (int) ((total_installed_len * 100)/total_len);
		            mProgressDialog.setProgress(percent);
		            
		            // Creates any missing parent directories before writing; the entry's own
		            // directory is made when the entry is a directory.
		            if (!dir.isDirectory() && !dir.mkdirs())
		                throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
		            if (ze.isDirectory())
		                continue;
		            FileOutputStream fout = new FileOutputStream(file);
		            try {
		                while (true) {
		                    // ZipInputStream returns -1 at the end of the current entry, not of
		                    // the whole archive.
		                    int count = zis.read(buffer);
		                    if (count == -1)
		                        break;
		                    fout.write(buffer, 0, count);
		                }
		            }
		            finally {
		                fout.close();
		            }
				}
			 }
			 catch (FileNotFoundException e) {
				e.printStackTrace();
				return 0;
			 } 
			 catch (IOException e) {
				e.printStackTrace();
				return 0;
			 }  
			 finally {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				 
				// The downloaded zip is deleted whether extraction succeeded or failed.
				File file = new File(g_activity.getFilesDir() + "/" + mFileName);
				if(file.exists())
				{
					file.delete();
				}
			 }
			 
			 return 1;
		 }

		protected void onProgressUpdate(String... progress) {
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(final Integer result)
		{
			super.onPostExecute(result);
			// Hide runs before the native callback, so the dialog is gone when native code gets
			// control.
			DownloadableContentCF.getInstance().hideProgressDialog();
			try {
				Thread.sleep(100);
				// 102 tells that the pack was unpacked and 107 that it was not; each is both the
				// code string passed to nativeCall and the key of its callback.
				String code = String.valueOf(result == 1 ? NativeHandler.UPDATE_DOWNLOAD : NativeHandler.UPDATE_CHECK_STATUS);
				String run = NativeHandler.callbacksMap.get(code);
				SDLActivity.nativeCall(code, run);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	static class DownloadFileAsync extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DownloadableContentCF.getInstance().showProgressDialog("Downloading Update...");
		}

		@Override
		protected String doInBackground(String... aurl) {
			try {
				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();

				// Takes the text after the first "=": "attachment; filename=pack.zip" gives
				// "pack.zip". A missing header throws, and the catch below reports failure.
				String fileName = conexion.getHeaderField("Content-Disposition")
						.split("=")[1];
				File filesDir = g_activity.getFilesDir();
				File file = new File(filesDir + "/" + fileName);
				// Rejects names that resolve outside the files directory, for example ones
				// containing "../".
				if (!file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator))
					throw new IOException("Download file outside files directory: " + fileName);
				mFileName = fileName;

				int lenghtOfFile = conexion.getContentLength();
				// Data is read through url.openStream, which opens a new connection; the first
				// connection supplies only headers and length.
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(file);

				byte data[] = new byte[1024];

				long total = 0;
				int count;

				while ((count = input.read(data)) != -1) {
					total += count;
					// Percent of the reported length: 2048 of 4096 bytes gives 50; it reaches 100
					// only when every byte has arrived. With no length reported (-1) it stays 0.
					downloadCount = lenghtOfFile < 0 ? 0 : (int) ((total * 100) / lenghtOfFile);
					// Passes the percent as a string to onProgressUpdate, which parses it for the
					// dialog.
					publishProgress("" + downloadCount);
					output.write(data, 0, count);
				}
				// With no length reported, the download is whole once the stream ends
				if (lenghtOfFile < 0)
					downloadCount = 100;

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				// The alert shows only when the failure coincides with lost connectivity; callback
				// 107 tells of every failure.
				if (!((SDLActivity) g_activity).isNetworkAvailable()) {
					if (useErrorPrompt)
						showAlert();
				}
				SDLActivity.nativeCall(String.valueOf(NativeHandler.UPDATE_CHECK_STATUS), NativeHandler.callbacksMap.get(String.valueOf(NativeHandler.UPDATE_CHECK_STATUS)));
			}
			// The result is unused; onPostExecute decides from downloadCount.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {
			DownloadableContentCF.getInstance().hideProgressDialog();
			try {
				// A failed or partial download leaves downloadCount below 100, so nothing is
				// unpacked; the failure callback has already run in doInBackground.
				if (downloadCount == 100)
					DownloadableContentCF.getInstance().unzip_DLC_Pack();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
