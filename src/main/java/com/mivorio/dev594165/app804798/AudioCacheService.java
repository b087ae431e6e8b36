/*
 * Keeps a map of downloaded audio items for the current cache file and runs the work through other
 * services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write
 * cache files, and AudioCacheUpdater records downloads into cache files that are not current. Each
 * of those services reports back through local broadcasts, which the four inner receivers turn
 * into changes to `cacheMap` and into this service's own AudioCache broadcasts. `download`
 * increments `activeDownloads` and puts the service in the foreground. The receivers decrement the
 * counter when a download ends, and at zero they save the map if it changed and leave the
 * foreground. The static `cacheMaps` registry shares maps by filename with the rest of the app,
 * and `loadingFileName`, `savingFileName` and `queuedFileName` keep loads and saves from
 * overlapping.
 */
package com.mivorio.dev594165.app804798;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
	/**
	 * Registry shared by every instance and keyed by cache filename. It stays null until the first
	 * registerMap call, so getCacheMap has to allow for null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Starts empty, so the first switchTo takes the branch that merges the unsaved startup map
	 * into the target file's map.
	 */
	private String currentFileName = "";
	/**
	 * Each of these holds the file of the job in flight, or "" when idle. The receivers use them
	 * to ignore broadcasts about other files, and startLoading and startSaving use them to avoid
	 * starting the same file twice.
	 */
	private String loadingFileName;
	private String savingFileName;
	private String queuedFileName = "";
	private static final String PREFS_NODE = "AudioCacheService";
	/**
	 * Prefixed to a filename to form a SharedPreferences flag for files the loader could not find,
	 * so preload never tries them again.
	 */
	private static final String PREF_PREFIX_NOTFOUND = "notfound_";

	/**
	 * isChangedSinceSave compares these two stamps. For example, a status change at 1000 after a
	 * save finished at 900 means the map counts as unsaved.
	 */
	private long lastUpdateTime;
	private long lastSaveTime;

	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts downloads this service must wait for before leaving the foreground. The receivers
	 * clamp it at zero.
	 */
	private int activeDownloads;
	/**
	 * URIs of downloads still in progress. It is created lazily and reset to null as soon as it
	 * empties.
	 */
	private Set<String> pendingDownloads;

	/**
	 * When set, it gets every status change after the STATUS_CHANGE broadcast has gone out.
	 */
	private StatusListener externalListener;

	/**
	 * Handles FileDownloader broadcasts. A broadcast counts as current when its cache filename
	 * equals currentFileName; otherwise only URIs that the current map tracks are acted on.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.mivorio.dev594165.app804798.extra.AUDIO_CACHE_FILENAME");
			// A missing filename extra never counts as current.
			boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFileName));
			if (FileDownloader.BROADCAST_DOWNLOADING.equals(action)) {
				String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// Ignores download-start reports for items that neither belong to the current
					// cache nor are tracked in its map.
					if (!isCurrent && !cacheMap.isTracked(fromUri)) {
						return;
					}
					String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					// Recorded as pending so that the DOWNLOADED, CANCELLED and ERROR branches
					// recognise the URI through isPendingDownload.
					addPendingDownload(fromUri);              
					Intent cacheIntent = new Intent();
					cacheIntent.setAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.DOWNLOADING");
					cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
					cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.FROM_URI", fromUri);
					cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(cacheIntent);
				}
			}
			if (FileDownloader.BROADCAST_DOWNLOADED.equals(action)) {
				String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
						cacheMap.setPersisted(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						// Autoplay downloads only if they were requested
						if (intent.getBooleanExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Fail silently
								}
							}
						}

						// Read before the URI leaves pendingDownloads, because isPendingDownload
						// would return false afterwards.
						boolean adviseService = isCurrent || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);

						// When the last counted download ends, the counter is clamped at zero, the
						// map is saved if it changed, and stopForeground(true) also removes the
						// download notification.
						if (adviseService) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							} 
						}
					}
					// Runs even when the block above has already handled the URI. A download
					// tagged with another cache file is passed to AudioCacheUpdater so that file's
					// saved map records it.
					if (!isCurrent) {
						String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() &&
								toPath != null && !toPath.isEmpty()) {
							// Not the current cache, so let AudioCacheUpdater record the download
							Intent updateIntent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Pass along the autoplay info
								updateIntent.putExtras(intent.getExtras());
							}

							// Add the update data
							updateIntent.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
							updateIntent.putExtra(AudioCacheUpdater.EXTRA_KEY, fromUri);
							updateIntent.putExtra(AudioCacheUpdater.EXTRA_PATH, toPath);

							// ContextCompat uses startForegroundService on API 26 and later and
							// startService on older releases.
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			if (FileDownloader.BROADCAST_PROGRESS.equals(action)) {
				String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						long progressBytes = intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);
						String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
						String toName;
						if (toPath != null) {
							// Takes the text after the last '/' or, failing that, after the last
							// '\'. For example, "/cache/a/b.mp3" gives "b.mp3", and a path with
							// neither separator is used whole.
							int ix = toPath.lastIndexOf('/');
							if (ix < 0) ix = toPath.lastIndexOf('\\');
							if (ix >= 0) {
								toName = toPath.substring(ix + 1);
							} else {
								toName = toPath;
							}
						} else {
							toName = "";
						}
						// Reuses the one shared builder, so each progress update rebuilds the same
						// notification with new text and progress values.
						Notification notification = getNotificationBuilder()
								.setContentText(toName)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// Uses the same id that download passes to startForeground, so this
						// updates the foreground notification instead of adding a new one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
				String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
						// Only downloads for the current cache or ones still pending affect the
						// counter, which stops an unrelated cancel from reducing it.
						if (isCurrent || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							} 
						}
					}
				}
			}
			if (FileDownloader.BROADCAST_ERROR.equals(action)) {
				String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
						// Passes a non-empty downloader message on together with the URI;
						// otherwise sends the generic error, whose FILE extra is empty.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent msgIntent = new Intent();
							msgIntent.setAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.ERROR");
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							msgIntent.putExtra("com.mivorio.dev594165.app804798.extra.ERROR_MESSAGE", errorMessage);
							msgIntent.putExtra("com.mivorio.dev594165.app804798.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(msgIntent);
						} else {
							broadcastError();
						}
						if (isCurrent || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							} 
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles results from AudioCacheUpdater, which writes downloads into cache files other than
	 * the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AudioCacheUpdater.BROADCAST_SAVED.equals(action)) {
				String fromUri = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra(AudioCacheUpdater.EXTRA_PATH);
					// Autoplay downloads only if they were requested
					if (intent.getBooleanExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Fail silently
							}
						}
					}

					// Only a pending download releases the counter, but DOWNLOADED is sent in both
					// branches so listeners learn of the file either way.
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						} 
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("com.mivorio.dev594165.app804798.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						} 
					}
				}
			} else if (AudioCacheUpdater.BROADCAST_ERROR.equals(action)) {
				String fromUri = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
				if (fromUri != null && fromUri.length() > 0) {
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						} 
					}
				}
			}
		}
	}

	/**
	 * Handles loader results in two modes. The merge-and-delete mode comes from preload, and the
	 * plain mode comes from startLoading for the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AudioCacheLoader.BROADCAST_LOADED.equals(action)) {
				String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false)) {
						// Preload and delete file
						if (filename.equals(currentFileName)) {
							return;
						}
						
						// Looks up the map registered under the preloaded filename. If there is
						// none, the broadcast has no effect.
						AudioCacheMap fromMap = AudioCacheService.getCacheMap(filename);
						if (fromMap != null) {
							if (fromMap != null) {
								fromMap.deleteListener = mapDeleteListener;
								fromMap.statusListener = statusListener;
								// The current map's entries are merged into the preloaded map,
								// which then becomes the current map and is registered under
								// currentFileName. In effect, the preloaded file is absorbed into
								// the current cache.
								if (fromMap != cacheMap && cacheMap != null) {
									fromMap.merge(cacheMap);
								}
								cacheMap = fromMap;
								registerMap(currentFileName, cacheMap);
								
								// Delete file
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask deleteFile = new FileDeleteTask(
											new FileDeleteTask.FileDeleteCallback() {
												public void onComplete(boolean success) {
												}
											});
									deleteFile.execute(path);						
								}
								// Flags the file as not found so preload skips it later, and drops
								// its registry entry because its contents now live under
								// currentFileName.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								// Stamping the update time makes the merged map count as unsaved,
								// so the next saveIfChanged writes it.
								lastUpdateTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					} else {
						// A plain load is applied only if the file is still current. If no map was
						// registered, setCurrentCache creates an empty one, and its startLoading
						// call does nothing because loadingFileName still equals filename at that
						// point.
						if (filename.equals(currentFileName)) {
							setCurrentCache(filename, true);
							if (filename.equals(queuedFileName)) {
								queuedFileName = "";
							}
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.mivorio.dev594165.app804798.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
				// A cancel is reported only for the load in flight; cancels for older loads are
				// dropped.
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND.equals(action)) {
				String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
				// In preload mode a missing file is only flagged, and no error broadcast is sent.
				if (intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false)) {
					// Preload and delete file
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if(AudioCacheLoader.BROADCAST_ERROR.equals(action)) {
				String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
				// Loader errors in preload mode are dropped without any broadcast.
				if (!intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles saver results for the save in flight. Success, cancel and error all clear
	 * savingFileName and then start any queued load, so a queued load always waits for the save to
	 * finish.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AudioCacheSaver.BROADCAST_SAVED.equals(action)) {
				String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					// The save time is taken when the broadcast arrives, which is what
					// isChangedSinceSave compares lastUpdateTime against.
					lastSaveTime = System.currentTimeMillis();
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.mivorio.dev594165.app804798.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saveIntent);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.mivorio.dev594165.app804798.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if(AudioCacheSaver.BROADCAST_ERROR.equals(action)) {
				String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Static so it works with any Context. apply() writes the flag in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NODE, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putBoolean(PREF_PREFIX_NOTFOUND + filename, true);
					ed.apply();
				}
			}
		}
	}

	/**
	 * Saves the current map under currentFileName only when something changed after the last
	 * completed save.
	 */
	private void saveIfChanged() {
		if (isChangedSinceSave()) {
			startSaving(currentFileName, cacheMap);
		}
	}

	/**
	 * If no map is registered for filename, this creates and registers an empty one and starts
	 * loading it. Otherwise it adopts the registered map, moves this service's listeners onto it
	 * and, when merge is true, merges the outgoing map into it. currentFileName is set last in
	 * both cases.
	 */
	private void setCurrentCache(String filename, boolean merge) {
		AudioCacheMap fromMap = getCacheMap(filename);
		if (fromMap == null) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
			cacheMap.statusListener = statusListener;
			registerMap(filename, cacheMap);
			startLoading(filename);
		} else {
			fromMap.deleteListener = mapDeleteListener;
			fromMap.statusListener = statusListener;
			if (merge && cacheMap != null && fromMap != cacheMap) {
				fromMap.merge(cacheMap);
			}
			cacheMap = fromMap;
		}
		currentFileName = filename;
	}

	private boolean isChangedSinceSave() {
		return (lastUpdateTime > lastSaveTime);
	}

	/**
	 * Built once and reused for every download notification. The "audio_cache" channel id matches
	 * the channel that onCreate creates, and setOnlyAlertOnce keeps progress updates from alerting
	 * again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), 
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * An empty or null filename is ignored, and a null map removes the entry. The registry is a
	 * ConcurrentHashMap, so it may be read from other threads.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, when the registry does not exist yet, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				result = cacheMaps.get(filename);
			}
		}
		return result;
	}
	
	

	/**
	 * Reports deletions that the map itself performs: success sends DELETED, and failure sends
	 * ERROR with a message naming the path.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String fromUri, String path, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, path);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created when the instance is built. onCreate replaces it only if it is null or the shared
	 * AudioCacheMap.EMPTY.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

	/**
	 * Every item status change stamps lastUpdateTime, which marks the map unsaved, and then
	 * broadcasts STATUS_CHANGE with the enum name and the item.
	 */
	private CacheListener.StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String item, CacheItem.CacheStatus status) {
			lastUpdateTime = System.currentTimeMillis();
			Intent itemIntent = new Intent();
			itemIntent.setAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.STATUS_CHANGE");
			itemIntent.addCategory(Intent.CATEGORY_DEFAULT);
			itemIntent.putExtra("com.mivorio.dev594165.app804798.extra.STATUS", status.name());
			itemIntent.putExtra("com.mivorio.dev594165.app804798.extra.FILE", item);
			broadcastManager.sendBroadcast(itemIntent);
			if (externalListener != null) {
				externalListener.onStatusChanged(item, status);
			}
		}
	};

	private void saveCache(String filename) {
		startSaving(filename, cacheMap);
	}

	/**
	 * A save for a file that is already saving is skipped. The map is registered first so it can
	 * be found by filename through getCacheMap while the saver runs.
	 */
	private void startSaving(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (!filename.equals(savingFileName)) {
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				registerMap(filename, map);
				saveIntent.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
				savingFileName = filename;
				android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	/**
	 * A second request for the file already loading is ignored. Starting a load also consumes a
	 * matching queued request.
	 */
	final void startLoading(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFileName)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
				loadingFileName = filename;
				startService(loadIntent);
				if (filename.equals(queuedFileName)) {
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * ArraySet keeps the set small. It is created only when the first URI arrives.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Safe to call with a null URI or before any download, and returns false in those cases.
	 */
	final boolean isPendingDownload(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	final void broadcastLoaded(String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.mivorio.dev594165.app804798.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent cacheIntent = new Intent();
		cacheIntent.setAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.DOWNLOADED");
		cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.FROM_URI", fromUri);
		cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(cacheIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.mivorio.dev594165.app804798.extra.FROM_URI", fromUri);
		deletedIntent.putExtra("com.mivorio.dev594165.app804798.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(deletedIntent);

	}

	/**
	 * Generic error: the FILE extra is empty and there is no ERROR_MESSAGE extra.
	 */
	final void broadcastError() {
		Intent msgIntent = new Intent();
		msgIntent.setAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.ERROR");
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra("com.mivorio.dev594165.app804798.extra.FILE", "");
		broadcastManager.sendBroadcast(msgIntent);	
	}

	final void broadcastErrorMessage(String fromUri, String msg) {
		Intent itemIntent = new Intent();
		itemIntent.setAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.ERROR");
		itemIntent.addCategory(Intent.CATEGORY_DEFAULT);
		itemIntent.putExtra("com.mivorio.dev594165.app804798.extra.ERROR_MESSAGE", msg);
		itemIntent.putExtra("com.mivorio.dev594165.app804798.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(itemIntent);	
	}

	final void broadcastCancelled(String filename) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.mivorio.dev594165.app804798.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients bind to reach this instance through ServiceBinder and call its CacheListener
		// methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CachePrefs.init(this);
		// broadcastManager must be set before the receivers are registered and before any status
		// change can broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. Without this channel the download
		// notifications that use "audio_cache" would have no channel there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replace a missing or shared empty map with a map of our own
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
		}
		cacheMap.statusListener = statusListener;

		// Each receiver is registered only once. Registering the loader and saver receivers also
		// resets their in-flight filenames to "", so nothing carries over from before.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
			filter.addAction(FileDownloader.BROADCAST_DOWNLOADING);
			filter.addAction(FileDownloader.BROADCAST_PROGRESS);
			filter.addAction(FileDownloader.BROADCAST_CANCELLED);
			filter.addAction(FileDownloader.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheSaver.BROADCAST_SAVED);
			filter.addAction("com.mivorio.dev594165.app804798.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction(AudioCacheSaver.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheLoader.BROADCAST_LOADED);
			filter.addAction(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
			filter.addAction("com.mivorio.dev594165.app804798.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction(AudioCacheLoader.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheUpdater.BROADCAST_SAVED);
			filter.addAction("com.mivorio.dev594165.app804798.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction(AudioCacheUpdater.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before saveIfChanged runs, so any result broadcast from
		// that final save is not handled by this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// Detaches the listeners so the map, which may remain in the static registry, no longer
		// calls into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the framework call onRebind when clients bind again.
		return true;
	}

	/**
	 * Dispatches on the intent action: START and SET_ITEM do nothing, and START_NOT_STICKY means
	 * the service is not restarted after the system kills it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev594165.app804798.AudioCache.action.START")) {

		} else if (action.equals("com.mivorio.dev594165.app804798.AudioCache.action.SAVE_CACHE")) {
			// An empty filename falls back to the current file. If both are empty, startSaving
			// ignores the request.
			String filename = intent.getStringExtra("com.mivorio.dev594165.app804798.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless lastUpdateTime is later than
			// lastSaveTime; without it, the save always runs.
			if (!intent.getBooleanExtra("com.mivorio.dev594165.app804798.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
				saveCache(filename);
			}
		} else if (action.equals("com.mivorio.dev594165.app804798.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev594165.app804798.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			startLoading(filename);
		} else if (action.equals("com.mivorio.dev594165.app804798.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.mivorio.dev594165.app804798.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev594165.app804798.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev594165.app804798.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev594165.app804798.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev594165.app804798.extra.FROM_URI");
			deleteItem(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public final void setItemProgress(String item, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(item, progress);
		}
	}

	@Override
	public final void setItemStatus(String item, CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(item, status);
		}
	}

	@Override
	public final void setItemPersisted(String item, boolean persisted) {
		if (cacheMap != null) {
			cacheMap.setPersisted(item, persisted);
		}
	}

	/**
	 * Switching to the file that is already current does nothing. With a named current file, that
	 * file is registered and saved and the switch happens without merging. With no current name,
	 * the unsaved map is merged into the target.
	 */
	@Override
	public final void switchTo(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFileName)) {
					return;
				} else if (currentFileName != null && currentFileName.length() > 0) {
					registerMap(currentFileName, cacheMap);
					saveCache(currentFileName);
				} else {
					setCurrentCache(filename, true);
					return;
				}
			}
			setCurrentCache(filename, false);
		}
	}

	/**
	 * Skips files flagged as not found and the current file. Otherwise it starts a
	 * merge-and-delete load, whose result AudioCacheLoaderReceiver folds into the current map.
	 */
	@Override
	public final void preload(String filename) {
		if (filename.length() > 0) {
			boolean hasChecked = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(PREFS_NODE, MODE_PRIVATE);
				if (prefs != null) {
					hasChecked = prefs.getBoolean(PREF_PREFIX_NOTFOUND + filename, false);
				}
			}
			if (!hasChecked && !filename.equals(currentFileName)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
				loadIntent.putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * Returns true if the URI is already downloading, or if it is cached and its file still
	 * exists, in which case it sends ALREADY_IN_CACHE and no download starts. Returns false with
	 * no map or URI, or when caching is disabled. Otherwise it starts a FileDownloader job and
	 * returns true.
	 */
	@Override
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
			PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri)) {
			// Already being downloaded
			return true;
		}

		if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
			return false;
		}
		// An entry that is cached but whose file is gone from disk falls through and is downloaded
		// again.
		if (!overwrite && cacheMap.isCached(fromUri)) {
			String existingPath = cacheMap.getPath(fromUri);
			if (new File(existingPath).exists()) {
				cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
				// Report the file that is already in the cache instead of downloading it
				Intent cacheIntent = new Intent();
				cacheIntent.setAction("com.mivorio.dev594165.app804798.AudioCache.broadcast.ALREADY_IN_CACHE");
				cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
				cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.FROM_URI", fromUri);
				cacheIntent.putExtra("com.mivorio.dev594165.app804798.extra.TO_PATH", existingPath);
				broadcastManager.sendBroadcast(cacheIntent);
				return true;
			}
		}
		if (!CachePrefs.isCacheEnabled()) {
			return false;
		}
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		// Incremented before going foreground. The receivers decrement it when this download is
		// reported downloaded, cancelled or failed.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
		(new File(cacheMap.getDirectory())).mkdirs();
		// A fresh path is assigned to every download and read back from the map for the
		// downloader's target.
		String newPath = cacheMap.createPath(fromUri);
		cacheMap.setPath(fromUri, newPath);
		Intent downloadOneIntent = new Intent(this, FileDownloader.class);
		downloadOneIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		downloadOneIntent.putExtra(FileDownloader.EXTRA_TO_PATH, cacheMap.getPath(fromUri));
		downloadOneIntent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
		downloadOneIntent.putExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY", autoplay);
		// Tags the download with the cache file current now. If the service switches files before
		// it finishes, FileDownloaderReceiver passes the result to AudioCacheUpdater for this
		// file.
		downloadOneIntent.putExtra("com.mivorio.dev594165.app804798.extra.AUDIO_CACHE_FILENAME", currentFileName);
		downloadOneIntent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
		if (autoplayIntent != null) {
			downloadOneIntent.putExtra("com.mivorio.dev594165.app804798.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		// The downloader always receives false; the overwrite argument only decides whether the
		// already-cached check above runs.
		downloadOneIntent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		downloadOneIntent.putStringArrayListExtra(
				FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
		startService(downloadOneIntent);
		addPendingDownload(fromUri);
		return true;
	}

	@Override
	public final boolean downloadItem(String item) {
		return download(item, false, false, null);
	}

	@Override
	public final void cancelDownload(String fromUri) {
		// Only queued or downloading items get a cancel request. The counter changes later, when
		// the downloader's CANCELLED broadcast arrives.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD, null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
				intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev594165.app804798.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	@Override
	public final boolean deleteItem(final String item) {
		// Returns false for a missing map or item, disabled caching, or an item that is not
		// cached.
		if (cacheMap == null || item == null || item.length() == 0 ||
				!CachePrefs.isCacheEnabled() ||
				!cacheMap.isCached(item)) {
			return false;
		}
		final String path = cacheMap.getPath(item);
		// A cached entry with no recorded path has nothing to delete, and the call still counts as
		// success.
		if (path == null || path.length() == 0) {
			return true;
		}
		File file = new File(path);
		// An existing file is deleted in the background, and the map and DELETED broadcast change
		// only when the callback reports success. A file already missing just resets the entry,
		// without any broadcast.
		if (file.exists()) {
			FileDeleteTask deleteFile = new FileDeleteTask(
					new FileDeleteTask.FileDeleteCallback() {
						public void onComplete(boolean success) {
							if (success) {
								cacheMap.setPersisted(item, false);
								cacheMap.setStatus(item, CacheItem.CacheStatus.READY);
								broadcastDeleted(item, path);
							} else {
								broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
			deleteFile.execute(path);						
		} else {
			cacheMap.setPersisted(item, false);
			cacheMap.setStatus(item, CacheItem.CacheStatus.READY);
		}
		return true;
	}

	@Override
	public final CacheItem getItem(String item) {
		// The accessors below fall back to empty results when onDestroy has cleared cacheMap.
		if (cacheMap != null) {
			return cacheMap.getItem(item);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public final boolean isTracked(String item) {
		if (cacheMap != null) {
			return cacheMap.isTracked(item);
		} else {
			return false;
		}
	}

	@Override
	public final boolean isCached(String item) {
		if (cacheMap != null) {
			return cacheMap.isCached(item);
		} else {
			return false;
		}
	}

	@Override
	public final String getItemPath(String item) {
		if (cacheMap != null) {
			return cacheMap.getPath(item);
		} else {
			return "";
		}
	}

	public final String getCachePath(String fileName) {
		// Resolves fileName inside the current map's cache directory, and returns "" if there is
		// no map.
		return cacheMap != null ? new File(cacheMap.getDirectory(), fileName).getAbsolutePath() : "";
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
}
