/*
 * Fetches images by URL for an ImageView through two static LRU caches shared by every caller:
 * decoded bitmaps and raw downloaded bytes. request checks the bitmap cache, then decodes from the
 * byte cache; on a hit it shows the image and reports success at once. Otherwise it starts a
 * BitmapLoadTask, which downloads in the background and fills both caches on the UI thread. The
 * view's tag holds the URL it last asked for, and a finished download is shown only if the tag
 * still matches.
 */
package jp.zenvilio.members.widget.urlimageview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

/**
 * URLから画像を取得するクラス
 *
 */
final class UrlImageProvider {
	
	public interface ImageProvideCallback {
		void onProvidTaskFinished(boolean success);
	}

	private UrlImageProvider() {
	}

	private static final int BUFFER_SIZE = 1024;

	private static final int CACHE_SIZE_BIN = 100;
	private static final int CACHE_SIZE_BMP = 5;
	/**
	 * No sizeOf is given, so limits count entries rather than bytes: at most 5 bitmaps and 100
	 * byte arrays.
	 */
	private static final LruCache<String, Bitmap> CACHE_BMP = new LruCache<String, Bitmap>(CACHE_SIZE_BMP);

	private static final LruCache<String, byte[]> CACHE_BIN = new LruCache<String, byte[]>(CACHE_SIZE_BIN);

	static void request(ImageView imageView, String url) {
		request(imageView, url, null);
	}

	static void request(ImageView imageView, String url, final ImageProvideCallback callback) {
		// A null view, a null URL or an empty URL fails at once without touching either cache.
		if (imageView == null || url == null || "".equals(url)) {
			
			if (callback != null) {
				callback.onProvidTaskFinished(false);
			}
			return;
		}

		// Memory
		Bitmap bmp = CACHE_BMP.get(url);

		// バイナリキャッシュ
		if (bmp == null) {
			byte[] bt = CACHE_BIN.get(url);
			if (bt != null) {
				bmp = BitmapFactory.decodeByteArray(bt, 0, bt.length);
				if (bmp != null) {
					// A byte-cache hit is promoted so the next request skips decoding.
					CACHE_BMP.put(url, bmp);
				}
			}
		}

		// 表示
		if (bmp != null) {
			// The view now wants this url: a download still under way for another one is dropped.
			imageView.setTag(url);
			imageView.setImageBitmap(bmp);

			// コールバック
			if (callback != null) {
				// On a hit the callback runs synchronously, before request returns.
				callback.onProvidTaskFinished(true);
			}
		} else {
			// Set before the task starts so onPostExecute can compare against it.
			imageView.setTag(url);

			try {
				// If the executor rejects the task, the calling thread waits 1s and tries once
				// more. If that fails too, the callback is told of the failure.
				new BitmapLoadTask(imageView, url, callback).execute();
			} catch (RejectedExecutionException e) {
				try {
					Thread.sleep(1000);
					new BitmapLoadTask(imageView, url, callback).execute();
				} catch (InterruptedException e1) {
					// 再試行できなければ失敗を通知
					if (callback != null) {
						callback.onProvidTaskFinished(false);
					}
				} catch (RejectedExecutionException e2) {
					// 再試行できなければ失敗を通知
					if (callback != null) {
						callback.onProvidTaskFinished(false);
					}
				}
			}
		}
	}

	private static final class BitmapLoadTask extends AsyncTask<String, Void, byte[]> {

		private final WeakReference<ImageView> mReference;
		private final String mImageUrl;
		private final ImageProvideCallback mCallback;

		BitmapLoadTask(ImageView imageView, String url, ImageProvideCallback callback) {
			// Held weakly so a pending download does not keep the view alive. If the view is
			// collected, the result is only cached and no callback is made.
			mReference = new WeakReference<ImageView>(imageView);
			mImageUrl = url;
			mCallback = callback;
		}

		@Override
		protected byte[] doInBackground(String... params) {
			byte[] result = null;
			InputStream input = null;

			try {
				URL url = new URL(mImageUrl);
				// Any failure, or content that is not an InputStream, leaves the result null,
				// which onPostExecute reports as failure.
				Object content = url.getContent();
				if (content instanceof InputStream) {
					input = (InputStream) content;
					result = readAllBytes(input);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(byte[] result) {

			// byteからbmp作成
			Bitmap bmp = null;

			if (result != null) {
				// バイナリキャッシュ
				if (CACHE_BIN.get(mImageUrl) == null) {
					CACHE_BIN.put(mImageUrl, result);
				}
				// bmp作成
				bmp = BitmapFactory.decodeByteArray(result, 0, result.length);
				if (CACHE_BMP.get(mImageUrl) == null) {
					if (bmp != null) {
						CACHE_BMP.put(mImageUrl, bmp);
					}
				}
			}

			// 表示
			if (mReference != null) {
				ImageView imageView = mReference.get();
				if (imageView != null) {
					// A view that has since asked for another URL gets neither the image nor the
					// callback; the newer request reports for it.
					if (imageView.getTag().equals(mImageUrl)) {
						if (bmp != null) {
							imageView.setImageBitmap(bmp);
						}
						if(mCallback != null){
							// Also false when the bytes downloaded but did not decode.
							mCallback.onProvidTaskFinished(bmp != null);
						}
					}
				}
			}
		}

		/**
		 * {@link java.io.InputStream InputStream} からデータを読み取ります。
		 * 
		 * @param inputStream
		 *            {@link java.io.InputStream InputStream}
		 * @return {@code byte} の配列
		 * @throws IOException
		 *             I/O 例外
		 */
		private static byte[] readAllBytes(InputStream inputStream) throws IOException {
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int length = 0;
			// read returns -1 only at end of stream; a 0-byte read just loops.
			while ((length = inputStream.read(buffer)) >= 0) {
				result.write(buffer, 0, length);
			}

			return result.toByteArray();
		}
	}
}
