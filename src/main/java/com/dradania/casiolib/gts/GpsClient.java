/*
 * Obtains a device location and hands it to an IOnGpsLoadListener, falling back from a supplied or
 * cached fix to the network provider and then to GPS. loadLocation reuses a supplied fix up to 600
 * seconds old; otherwise it asks the network provider with a 5-second timeout and then GPS with a
 * 180-second timeout. loadLocationForLocationAndRadioInformation checks last-known fixes
 * (30-minute limit), may persist an older one to CasioLibPrefs, and runs one or two network
 * attempts before starting GPS with a no-op listener. Each request registers a LocationListener on
 * mHandler's looper and posts a LocationTimeoutTask on mHandler, and whichever fires first cancels
 * the other. UseType decides where log and flow-log lines go.
 */
package com.dradania.casiolib.gts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteTxPowerService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.OneTimeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GpsClient {

	private static final long TZ_PASS_TIME_LIMIT = TimeUnit.SECONDS
			.toNanos(600);
	/**
	 * networkの位置情報を取得する際のタイムアウト値
	 */
	private static final long Network_MES_TimeOUT = TimeUnit.SECONDS
			.toMillis(5);
	/**
	 * gpsの位置情報を取得する際のタイムアウト値
	 */
	private static final long GPS_MES_TimeOUT = TimeUnit.SECONDS.toMillis(180);

	private final Context mContext;
	/**
	 * 位置情報管理用のロケーションマネージャ
	 */
	private final LocationManager mLocationManager;
	/**
	 * Listener callbacks and timeout tasks both run on this handler's looper, so a location result
	 * and its timeout never run at the same time.
	 */
	private final Handler mHandler;
	private final UseType mUseType;

	/**
	 * Returns null when the location service is unavailable; otherwise returns the newest cached
	 * fix across enabled providers, or null if there is none.
	 */
	public static Location getLastKnownLocation(final Context aContext,
			final UseType aUseType) {
		final LocationManager sLocationManager = (LocationManager) aContext
				.getSystemService(Context.LOCATION_SERVICE);
		if (sLocationManager == null) {
			return null;
		}

		return getLastKnownLocation(aContext, sLocationManager, aUseType);
	}

	/**
	 * コンストラクタ
	 *
	 * @param aContext コンテキスト
	 */
	public GpsClient(final Context aContext, final Handler aHandler,
			final UseType aUseType) {
		// mLocationManager may end up null; the public load methods check for that and report null
		// through the listener instead of throwing.
		this.mContext = aContext;
		/** 位置情報管理用のロケーションマネージャの取得 */
		this.mLocationManager = (LocationManager) aContext
				.getSystemService(Context.LOCATION_SERVICE);
		this.mHandler = aHandler;
		this.mUseType = aUseType;
	}

	/**
	 * ネットワークから位置を取得する。取得できなければgpsから取得する
	 *
	 * @param aGpsLoadListener ロケーション取得結果を受け取るリスナー
	 */
	private void startNetworkLocation(final IOnGpsLoadListener aGpsLoadListener) {
		// A null result (missing permission, absent or disabled provider) or a 5-second timeout
		// both fall through to a GPS attempt, so the caller's listener gets exactly one result
		// from whichever step finishes the chain.
		startNetworkLocation(
			new IOnGpsLoadListener() {
				@Override
				public void onLoad(final Location aLocation) {
					if (aLocation == null) {
						/**ロケーションリスナーを登録する*/
						startGPSLocation(aGpsLoadListener);
					} else {
						aGpsLoadListener.onLoad(aLocation);
					}
				}
			},

			new LocationTimeoutTask() {
				@Override
				protected void onTimeout() {
					startGPSLocation(aGpsLoadListener);
				}
			},

			Network_MES_TimeOUT);
	}

	@SuppressLint("MissingPermission")
	private void startNetworkLocation(
			final IOnGpsLoadListener aGpsLoadListener,
			final LocationTimeoutTask aTimeoutTask,
			long aTimeOutValueMillis) {
		mUseType.log("startNetworkLocation()");
		mUseType.addFlowLog("Start to get location by Network.");
		// Every early exit reports null synchronously, before any listener or timeout is
		// registered.
		if (!checkSelfPermission(mContext)) {
			mUseType.log("startNetworkLocation permission is denied.");
			aGpsLoadListener.onLoad(null);
			return;
		}
		if (!mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
			mUseType.log("Network provider is not available");
			aGpsLoadListener.onLoad(null);
			return;
		}
		// The enabled flag is only logged; a disabled provider does not skip the update request
		// below.
		final boolean networkEnable = mLocationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		mUseType.log("providerEnabled=" + networkEnable);
		//ロケーション取得用リスナ
		final LocationListener locListener = new LocationListener() {
			@Override
			public void onStatusChanged(final String provider, final int status, final Bundle extras) {
				mUseType.log("LocationListener[NW]|onStatusChanged");
			}

			@Override
			public void onProviderEnabled(final String provider) {
				mUseType.log("LocationListener[NW]|onProviderEnabled");
			}

			@Override
			public void onProviderDisabled(final String provider) {
				mUseType.log("LocationListener[NW]|onProviderDisabled");
				mUseType.addFlowLog("Disabled");
				// Removing the pending timeout before reporting keeps it from firing later and
				// delivering a second result for the same request.
				mHandler.removeCallbacks(aTimeoutTask);
				mLocationManager.removeUpdates(this);

				aGpsLoadListener.onLoad(null);
			}

			@Override
			public void onLocationChanged(final Location aLocation) {
				mUseType.log("LocationListener[NW]|onLocationChanged");
				mHandler.removeCallbacks(aTimeoutTask);
				mLocationManager.removeUpdates(this);
				// 位置取得に成功した場合

				aGpsLoadListener.onLoad(aLocation);
			}
		};

		// The timeout task needs this listener so that, if it fires first, it can unregister the
		// updates before calling onTimeout.
		aTimeoutTask.setLocationListenerAndCallback(locListener, aGpsLoadListener);

		// Minimum interval 1000 ms and minimum distance 0, so the first fix delivered is taken;
		// callbacks arrive on mHandler's looper.
		mLocationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 1000, 0, locListener,
				mHandler.getLooper());

		//Timeout処理
		mHandler.postDelayed(aTimeoutTask, aTimeOutValueMillis);
	}

	@SuppressLint("MissingPermission")
	private static Location getLastKnownLocation(final Context aContext, final LocationManager aLocationManager, final UseType aUseType) {
		aUseType.log("getLastKnownLocation()");
		aUseType.addFlowLog("Start to get Location from Cache.");
		if (!checkSelfPermission(aContext)) {
			aUseType.log("getLastKnownLocation permission is denied.");
			return null;
		}
		// Only enabled providers are listed, so a disabled provider's stale cache is never
		// considered.
		final List<String> providerList = aLocationManager
				.getProviders(true);
		final List<Location> locationList = new ArrayList<>();

		for (final String sProvider : providerList) {
			final Location location = aLocationManager
					.getLastKnownLocation(sProvider);
			aUseType.log("getLastKnownLocation(" + sProvider + ")=" + location);

			if (location == null) {
				continue;
			}
			locationList.add(location);
		}


		Location sNewestCacheLocation = null;
		if (!locationList.isEmpty()) {
			// Sorts newest first by elapsed-realtime timestamp; for example fixes stamped 100 ns
			// and 200 ns end up as [200, 100], so index 0 is the most recent.
			Collections.sort(locationList, new Comparator<Location>() {
				@Override
				public int compare(Location o1, Location o2) {
					final long o1Ts = o1.getElapsedRealtimeNanos();
					final long o2Ts = o2.getElapsedRealtimeNanos();
					return o1Ts < o2Ts ? 1 : o1Ts == o2Ts ? 0 : -1;
				}
			});

			final long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();

			// Only logs each fix's age in seconds; it does not filter anything out.
			for (final Location location : locationList) {
				final long locPassedTime = elapsedRealtimeNanos - location.getElapsedRealtimeNanos();
				aUseType.log("provider=" + location.getProvider() + ", locPassedTime=" + TimeUnit.NANOSECONDS.toSeconds(locPassedTime));
			}

			//取得できたLocationから日時が最新のLocationを取得
			sNewestCacheLocation = locationList.get(0);
		}

		if (sNewestCacheLocation == null) {
			aUseType.addFlowLog("Cached location not found.");
		} else {
			aUseType.addFlowLog("Cached location found from " + sNewestCacheLocation.getProvider());
		}
		return sNewestCacheLocation;
	}

	private static boolean checkSelfPermission(final Context aContext) {
		// Either fine or coarse location permission is enough to proceed.
		return ContextCompat.checkSelfPermission(aContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(aContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * gpsから位置を取得する
	 *
	 * @param aGpsLoadListener ロケーション取得結果を受け取るリスナー
	 */
	@SuppressLint("MissingPermission")
	private void startGPSLocation(final IOnGpsLoadListener aGpsLoadListener) {
		mUseType.log("startGPSLocation()");
		mUseType.addFlowLog("Start to get location by GPS.");
		// Unlike the network step there is no further fallback here: every failure, including the
		// timeout below, ends with null.
		if (mLocationManager == null || !mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			mUseType.log("GPS provider is not available");
			aGpsLoadListener.onLoad(null);
		} else {
			if (!checkSelfPermission(mContext)) {
				mUseType.log("startGPSLocation permission is denied.");
				aGpsLoadListener.onLoad(null);
				return;
			}

			final boolean gpsEnable = mLocationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			mUseType.log("providerEnabled=" + gpsEnable);
			// After 180 seconds without a fix the listener receives null; run() has already
			// removed the updates by then.
			final LocationTimeoutTask timeoutTask = new LocationTimeoutTask() {
				@Override
				protected void onTimeout() {
					aGpsLoadListener.onLoad(null);
				}
			};
			//ロケーション取得用リスナ
			final LocationListener locListener = new LocationListener() {
				@Override
				public void onStatusChanged(final String provider, final int status, final Bundle extras) {
					mUseType.log("LocationListener[GPS]|onStatusChanged");
				}

				@Override
				public void onProviderEnabled(final String provider) {
					mUseType.log("LocationListener[GPS]|onProviderEnabled");
				}

				@Override
				public void onProviderDisabled(final String provider) {
					mUseType.log("LocationListener[GPS]|onProviderDisabled");
					mUseType.addFlowLog("Disabled");
					mHandler.removeCallbacks(timeoutTask);
					mLocationManager.removeUpdates(this);
					aGpsLoadListener.onLoad(null);

				}

				@Override
				public void onLocationChanged(final Location aLocation) {
					mUseType.log("LocationListener[GPS]|onLocationChanged");
					// 位置取得に成功した場合
					mHandler.removeCallbacks(timeoutTask);
					mLocationManager.removeUpdates(this);
					aGpsLoadListener.onLoad(aLocation);
				}
			};


			timeoutTask.setLocationListenerAndCallback(locListener, aGpsLoadListener);
			// 位置情報更新要求
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 1000, 0, locListener,
					mHandler.getLooper());


			//Timeout処理
			mHandler.postDelayed(timeoutTask, GPS_MES_TimeOUT);
		}
	}

	/**
	 * 渡された位置情報が十分新しければそれを、そうでなければ最新の位置情報を取得しaGpsLoadListenerに渡す
	 *
	 * @param aGpsLoadListener 位置情報取得イベントリスナー
	 */
	public void loadLocation(final IOnGpsLoadListener aGpsLoadListener, final Location aLocation) {

		// Without a location manager nothing can be requested, so null is reported at once.
		if (mLocationManager == null) {
			aGpsLoadListener.onLoad(null);
			return;
		}

		mUseType.addFlowLog("Location from Cache=" + String.valueOf(aLocation != null));

		if (aLocation == null) {
			startNetworkLocation(aGpsLoadListener);
		} else {
			final long locPassedTime = SystemClock.elapsedRealtimeNanos() - aLocation.getElapsedRealtimeNanos();
			mUseType.addFlowLog("check locPassedTime=" + TimeUnit.NANOSECONDS.toSeconds(locPassedTime));
			// The limit is inclusive: a fix 599 or 600 seconds old is returned as is, while one
			// 601 seconds old triggers a fresh network request.
			if (locPassedTime <= LOC_PASS_TIME_LIMIT) {
				aGpsLoadListener.onLoad(aLocation);
			} else {
				startNetworkLocation(aGpsLoadListener);
			}
		}
	}

	/**
	 * Age limit in nanoseconds, compared against elapsed-realtime differences in loadLocation.
	 */
	private static final long LOC_PASS_TIME_LIMIT = TimeUnit.SECONDS.toNanos(600);

	public void loadLocationForLocationAndRadioInformation(
		final GattClientService aService,
		final ConnectWatchClient aConnectWatchClient,
		final IOnGpsLoadListener listener) {

		if (mLocationManager == null) {
			listener.onLoad(null);
			return;
		}

		mUseType.log("loadLocationForLocationAndRadioInformation()");

		// aService is used as the Context for the permission check and the preference calls.
		final Location lastKnownLocation = getLastKnownLocation(aService, mLocationManager, mUseType);

		if (lastKnownLocation != null) {
			final long locPassedTime = SystemClock.elapsedRealtimeNanos() - lastKnownLocation.getElapsedRealtimeNanos();
			mUseType.log("check locPassedTime=" + TimeUnit.NANOSECONDS.toSeconds(locPassedTime));
			final TimeUnit cacheUseLimitUnit = TimeUnit.MINUTES;
			final long cacheUseLimitValue = 30;
			final long cacheUseLimit = cacheUseLimitUnit
					.toNanos(cacheUseLimitValue);
			// A fix under 30 minutes old ends the method with no network or GPS request.
			if (locPassedTime < cacheUseLimit) {
				mUseType.log("return lastKnownLocation");
				listener.onLoad(lastKnownLocation);
				return;
			}

			//キャッシュされたLocationの時刻とlastKnownLocationの時刻を補正された現在時刻との差を確認し、lastKnownLocationのほうが最新だったら保存する。
			final long now = TimeCorrectInfo.getInstance().currentTimeMillis();
			final long lastKnownLocationTime = now - TimeUnit.NANOSECONDS.toMillis(locPassedTime);
			final long cachedLocationTime = CasioLibPrefs.getTimestampForHTLocationAndRadioInformation(aService);

			final float timeDiffSeconds = (float) (lastKnownLocationTime - cachedLocationTime) / 1000;
			mUseType.log("last known and cache location time diff=" + timeDiffSeconds);
			// The stored fix is replaced when the fix is newer than it, or when the stored
			// timestamp lies ahead of the corrected current time. In both cases the method still
			// goes on to request a fresh location.
			if (now < cachedLocationTime || cachedLocationTime < lastKnownLocationTime) {
				mUseType.log("Update location cache. time diff=" + timeDiffSeconds);
				CasioLibPrefs.setLocationForHTLocationAndRadioInformation(aService, lastKnownLocation);
				CasioLibPrefs.setTimestampForHTLocationAndRadioInformation(aService, lastKnownLocationTime);
			}
		}

		// The caller always gets this first result, even null; only a null result starts GPS, and
		// that GPS result is discarded.
		final IOnGpsLoadListener firstNetworkListener = new IOnGpsLoadListener() {
			@Override
			public void onLoad(final Location aLocation) {
				//回収したらlistener経由で返す
				listener.onLoad(aLocation);

				if (aLocation == null) {
					//nullだったらGPS取得を開始。GPSは取得し続ける
					mUseType.log("loadLocationForLocationAndRadioInformation() cannnot get Location from Network.");
					startGPSLocation(new IOnGpsLoadListener() {
						@Override
						public void onLoad(final Location aLocation) {
							//NOP
						}
					});
				}
			}
		};

		mUseType.log("Start to get Location from Network on first.");
		// The first network attempt has a 3-second timeout, and its timeout does not call
		// firstNetworkListener; instead it starts the second attempt below, which reports to the
		// caller on its own.
		startNetworkLocation(firstNetworkListener,
			new LocationTimeoutTask() {
				@Override
				protected void onTimeout() {
					mUseType.log("loadLocationForLocationAndRadioInformation() timeout on first get Location from Network.");
					final RemoteTxPowerService.TxPowerReader txPowerReader = new RemoteTxPowerService.TxPowerReader(
						aService, aConnectWatchClient, 1000, 10);

					// Both the tx-power reader's callback and the second network attempt can
					// report, so the flag lets only the first call through; later calls return
					// without touching the listener or starting GPS.
					final IOnGpsLoadListener onSecondNetworkLoadListener = new IOnGpsLoadListener() {
						private final AtomicBoolean mFinishOnRun = new AtomicBoolean(false);
						@Override
						public void onLoad(final Location aLocation) {
							if (mFinishOnRun.getAndSet(true)) {
								//２重回避
								return;
							}
							txPowerReader.stopReadTxPower();
							listener.onLoad(aLocation);
							// GPS is started after the second attempt whether or not it produced a
							// location; its outcome is ignored.
							startGPSLocation(new IOnGpsLoadListener() {
								@Override
								public void onLoad(final Location aLocation) {
									//NOP
								}
							});
						}
					};

					// The second network request, with a 15-second timeout, is wrapped in a task
					// so the tx-power callback can cancel it if that callback wins.
					final OneTimeRunnable startNetworkLocationTask = new OneTimeRunnable() {
						@Override
						public void runTask() {
							mUseType.log("Start to get Location from Network on second.");
							startNetworkLocation(
								onSecondNetworkLoadListener,
								new LocationTimeoutTask() {
									@Override
									protected void onTimeout() {
										mUseType.log("loadLocationForLocationAndRadioInformation() timeout to get Location from Network from location manager.");
										onSecondNetworkLoadListener.onLoad(null);
									}
								},
								TimeUnit.SECONDS.toMillis(15));
						}
					};

					// When the reader invokes this callback, the pending network task is cancelled
					// and null is reported through the guarded listener.
					txPowerReader.startReadTxPower(new Runnable() {
						@Override
						public void run() {
							mUseType.log("loadLocationForLocationAndRadioInformation() timeout to get Location from Network from read tx power.");
							startNetworkLocationTask.cancel();
							onSecondNetworkLoadListener.onLoad(null);
						}
					});

					// The second network attempt is not started here; it is passed to
					// aService.wakeupDozeMode to run.
					aService.wakeupDozeMode(startNetworkLocationTask);
				}
			},
			TimeUnit.SECONDS.toMillis(3));
	}

	/**
	 * Posted on mHandler as the timeout for one location request. setLocationListenerAndCallback
	 * must be called before posting, because run() unregisters the stored listener before calling
	 * onTimeout.
	 */
	private abstract class LocationTimeoutTask implements Runnable {
		protected abstract void onTimeout();

		private LocationListener mLocationListener;
		protected IOnGpsLoadListener mGpsLoadListener;

		@Override
		@SuppressLint("MissingPermission")
		public final void run() {
			mUseType.log(LocationTimeoutTask.this.getClass().getSimpleName() + "#run()");
			mUseType.addFlowLog("Timeout.");
			mLocationManager.removeUpdates(mLocationListener);
			onTimeout();
		}

		public final void setLocationListenerAndCallback(final LocationListener aLocationListener, final IOnGpsLoadListener aGpsLoadListener) {
			this.mLocationListener = aLocationListener;
			this.mGpsLoadListener = aGpsLoadListener;
		}
	}

	/**
	 * ロケーション取得終了時に結果を渡すコールバック
	 */
	public interface IOnGpsLoadListener {
		/**
		 *
		 * @param aLocation 位置情報取得結果
		 */
		void onLoad(final Location aLocation);
	}

	/**
	 * Selects the logging target: GTS sends debug lines to the GTS tag and flow-log lines to
	 * TimeCorrectInfo, while OTHER logs under its own tag and drops flow-log lines.
	 */
	public enum UseType {
		GTS {
			@Override
			void addFlowLog(String aLog) {
				TimeCorrectInfo.getInstance().addFlowLog(aLog);
			}

			@Override
			void log(final String aLog) {
				Log.d(Log.Tag.GTS, aLog);
			}
		},
		OTHER {
			@Override
			void addFlowLog(String aLog) {
			}

			@Override
			void log(final String aLog) {
				Log.d(Log.Tag.OTHER, aLog);
			}
		}
		;
		abstract void addFlowLog(final String aLog);
		abstract void log(final String aLog);
	}
}
