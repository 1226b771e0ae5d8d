package com.motorola.quickview.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BatchLoadedCache<K,V> {
    private static final String TAG = BatchLoadedCache.class.getSimpleName();

    public static final int DEFAULT_NUMKEYS_COLLECTED_BEFORE_BATCHLOAD = 10;
    public static final long DEFAULT_MILLISE_DELAY_BEFORE_BATCHLOAD = 600L;

    public static final int MESSAGE_CACHE_HAS_NEW_VALUES = 1000;

    protected Map<K, V> mKey2Value;
    
    private BatchLoadHandler mBatchLoadHandler;
    private int mNumKeysCollectedBeforeBatchLoad;
    private long mMillisDelayBeforeBatchLoad;
    private Set<Handler> mOnCacheChangedListeners;
    protected boolean ready = true;

    /**
     * To be implemented by subclasses. Will be called on the looper's thread.
     * Should be implemented such that it loads the value for each key specified
     * in keys, and then update the cache with {@link #setValue(Object, Object)}.
     * 
     * @param keys A set of keys to be loaded
     * @return Number of values loaded
     */
    public abstract int batchLoadValuesHook(Set<K> keys);

    public BatchLoadedCache(int mostRecentlyUsedCacheSize, Looper backgroundLooper) {
        this(mostRecentlyUsedCacheSize,
                DEFAULT_NUMKEYS_COLLECTED_BEFORE_BATCHLOAD,
                DEFAULT_MILLISE_DELAY_BEFORE_BATCHLOAD,
                backgroundLooper);
    }

    public BatchLoadedCache(int mostRecentlyUsedCacheSize,
            int maxNumKeysCollectedBeforeBatchLoad,
            long millisDelayBeforeBatchLoad,
            Looper backgroundLooper) {

        // Wrapped for access from the caller's thread and the background looper; an LRU map beyond
        // the size limit drops its least recently used entries.
        mKey2Value = Collections.synchronizedMap(new LeastRecentlyUsedCache<K,V>(mostRecentlyUsedCacheSize));
        mOnCacheChangedListeners = Collections.synchronizedSet(new HashSet<Handler>());
        mBatchLoadHandler = new BatchLoadHandler(backgroundLooper);
        mNumKeysCollectedBeforeBatchLoad = maxNumKeysCollectedBeforeBatchLoad;
        mMillisDelayBeforeBatchLoad = millisDelayBeforeBatchLoad;
    }
    
    public void pause() {
        ready = false;
    }
    
    public void resume() {
        // Sends an immediate load message in addition to any delayed one; handleBatchLoad still
        // reschedules while the delay has not passed.
        ready = true;
        // kick the enqueued loads
        mBatchLoadHandler.sendEmptyMessage(BatchLoadHandler.REQUEST_BATCHLOAD_VALUES);
    }

    /**
     * Adds a {@link Handler} to be notified when the {@link #MESSAGE_CACHE_HAS_NEW_VALUES} is generated (i.e. when
     * the cached data gets updated).
     * 
     * @param onCacheChangedListener
     */
    public synchronized  void addOnCacheChangedListener(Handler onCacheChangedListener) {
        // Warns only once the count is already over the limit, and adds the listener anyway.
        if (mOnCacheChangedListeners.size() > MAX_LISTENERS) {
            Logger.w(TAG, "This cache's performance will suffer " +
            		"if it needs to notify an excessively high number of listeners. " +
                    "Consider reducing the number of listeners to this cache.");
        }
        mOnCacheChangedListeners.add(onCacheChangedListener);
    }

    /**
     * Removes a {@link Handler} from the list of handlers to be notified when cached data is updated.
     * 
     * @param onCacheHasNewDataListener
     */
    public synchronized  void removeOnCacheChangedDataListener(Handler onCacheHasNewDataListener) {
        mOnCacheChangedListeners.remove(onCacheHasNewDataListener);
    }

    /**
     * @return the number of elements in this cache.
     */
    public int size() {
        return mKey2Value.size();
    }

    /**
     * @param key
     * @return the value for the given key, or null if it hasn't been loaded
     * already through this cache. If the value is not already in the cache, a
     * delayed request for loading the value will be sent to the bg thread.
     */
    public synchronized V getValue(K key) {
        V value = null;
        if (key != null) {
            value = mKey2Value.get(key);

            // If the value wasn't already loaded, enqueue it for loading
            if (value == null) {
                // A miss sends a request on every call; duplicates are filtered on the background
                // thread.
                sendRequestEnqueueKey(key);
            }
        }
        return value;
    }

    public synchronized boolean hasValue(K key) {
        // Unlike getValue, this does not queue a load request.
        return mKey2Value.containsKey(key);
    }

    /**
     * Clears the complete cache and any enqueued requests
     */
    public synchronized void clear() {
        clear(true);
    }

    /**
     * Clears the complete cache and any enqueued requests
     * @param notify Whether to notify that data has been cleared or not
     */
    public synchronized void clear(boolean notify) {
        mKey2Value.clear();

        // clear any enqueued requests
        sendRequestClearAllKeys(notify);
    }
    
    /**
     * Clears the value for a key, removing it from the cache and any enqueued requests
     * @param key The key to be cleared
     */
    public synchronized void clearValue(K key) {
        mKey2Value.remove(key);
        // Clear from enqueued requests
        sendRequestClearKey(key);
    }

    public synchronized void clearValues(List<K> keys) {
        if (keys != null && keys.size() > 0) {
            for (K key:keys) {
                mKey2Value.remove(key);
            }
            
            sendRequestClearKeyList(keys);
        }
    }

    protected synchronized void setValue(K key, V value) {
        mKey2Value.put(key, value);
    }

    /**
     * Queue for delayed loading
     */
    protected void sendRequestEnqueueKey(K key) {
        Message msg = mBatchLoadHandler.obtainMessage(BatchLoadHandler.REQUEST_ENQUEUE_KEY, key);
        mBatchLoadHandler.sendMessage(msg);
    }

    protected void sendRequestClearAllKeys(boolean notify) {
        mBatchLoadHandler.sendEmptyMessage(BatchLoadHandler.REQUEST_CLEAR_ALL_KEYS);
        // Queued-key clearing happens later on the loader thread, so listeners may be notified
        // before the queue is empty.
        if (notify) notifyListeners();
    }

    protected void sendRequestClearKey(K key) {
        Message msg = mBatchLoadHandler.obtainMessage(BatchLoadHandler.REQUEST_CLEAR_KEY, key);
        mBatchLoadHandler.sendMessage(msg);
        notifyListeners();
    }

    protected void sendRequestClearKeyList(List<K> keys) {
        Message msg = mBatchLoadHandler.obtainMessage(BatchLoadHandler.REQUEST_CLEAR_KEY_LIST, keys);
        mBatchLoadHandler.sendMessage(msg);
        notifyListeners();
    }

    /**
     * Notify listeners that this cache has changed
     */
    private synchronized void notifyListeners() {
        for (Handler handler : mOnCacheChangedListeners) {
            handler.sendEmptyMessage(MESSAGE_CACHE_HAS_NEW_VALUES);
        }
    }

    private class BatchLoadHandler extends Handler {
        public BatchLoadHandler(Looper looper) {
            super(looper);
        }

        private static final int REQUEST_ENQUEUE_KEY = 200;
        private static final int REQUEST_BATCHLOAD_VALUES = 201;
        private static final int REQUEST_CLEAR_ALL_KEYS = 202;
        private static final int REQUEST_CLEAR_KEY = 203;
        private static final int REQUEST_CLEAR_KEY_LIST = 204;

        private LinkedList<K> mKeys = new LinkedList<K>();
        private long mBatchLoadDeadline;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REQUEST_ENQUEUE_KEY) {
                handleEnqueueKey(msg);
            } else if (msg.what == REQUEST_BATCHLOAD_VALUES) {
                handleBatchLoad(mKeys);
            } else if (msg.what == REQUEST_CLEAR_ALL_KEYS) {
                mKeys.clear();
            } else if (msg.what == REQUEST_CLEAR_KEY) {
                @SuppressWarnings("unchecked")
                K key = (K) msg.obj;
                mKeys.remove(key);
            } else if (msg.what == REQUEST_CLEAR_KEY_LIST) {
                @SuppressWarnings("unchecked")
                List<K> keys = (List<K>) msg.obj;
                mKeys.removeAll(keys);
            }
        }

        private void handleEnqueueKey(Message msg) {
            @SuppressWarnings("unchecked")
            K key = (K) msg.obj;
            if (key != null) {
                // If it's a new key
                if (!mKeys.contains(key)) {
                    // The queue can reach one more than the limit; with 10, the oldest key is
                    // dropped when an 12th arrives, so dropped keys are loaded only if asked for
                    // again.
                    if (mKeys.size() > mNumKeysCollectedBeforeBatchLoad) {
                        mKeys.removeFirst();
                    }
                    mKeys.add(key);
                    // Each new key pushes the deadline back, so a steady stream of keys delays
                    // loading until it slows down.
                    mBatchLoadDeadline = SystemClock.uptimeMillis() + mMillisDelayBeforeBatchLoad;
                    // Only one pending load message is kept; handleBatchLoad reschedules itself if
                    // the deadline has moved.
                    if (!this.hasMessages(REQUEST_BATCHLOAD_VALUES)) {
                        this.sendEmptyMessageDelayed(REQUEST_BATCHLOAD_VALUES, mMillisDelayBeforeBatchLoad);
                    }
                }
            }
        }

        private void handleBatchLoad(List<K> keys) {
            long now = SystemClock.uptimeMillis();
            if (mBatchLoadDeadline > now) {
                // if not ready yet reschedule
                this.sendEmptyMessageDelayed(REQUEST_BATCHLOAD_VALUES, mMillisDelayBeforeBatchLoad);
            } else {
                if (keys.size() == 0) return;

                // filter out existing keys
                HashSet<K> keySet = new HashSet<K>(keys.size());
                for (K key:keys) {
                    // Keys loaded since they were queued are skipped, so the hook gets only
                    // missing keys.
                    if (!hasValue(key)) {
                        keySet.add(key);
                    }
                }
                
                // batch load the empty keys; while paused nothing is loaded
                int numLoaded = 0;
                if (ready && !keySet.isEmpty()) {
                    numLoaded = batchLoadValuesHook(keySet);
                }

                // While paused, the queue is kept and listeners are not told, so resume loads
                // the same keys and tells them.
                if (ready) {
                    // clear our queue
                    keys.clear();
                    // notify listeners
                    if (numLoaded != 0) {
                        notifyListeners();
                    }
                }
            }
        }
    }

    private static final int MAX_LISTENERS = 10;
}
