package mobi.quadelia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import mobi.quadelia.protocal.AccountManager;

/**
 * Syncs the locally installed apps with the server on a worker thread, then stops itself.
 */
public class SyncLocalAppService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final AccountManager manager = AccountManager.getInstance(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					manager.syncAppList();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// stopSelf(startId) keeps the service alive while a later start is still syncing.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						stopSelf(startId);
					}
				});
			}
		}).start();
		return START_NOT_STICKY;
	}
}
