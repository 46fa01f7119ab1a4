/*
 * Keeps models in an in-process SparseArray keyed by id; entries last only as long as this loader
 * instance.
 */
package com.selmetix.chesshall.model;

import android.util.Log;
import android.util.SparseArray;

/**
 * 内存缓存加载
 */
public class ModelLoaderMem implements ILocalLoader {
    private static final String TAG = ModelLoaderMem.class.getSimpleName();
    private SparseArray<Models.Model> mCache;

    ModelLoaderMem() {
        mCache = new SparseArray<>();
    }

    @Override
    public <T extends Models.Model> T get(int id, Class<T> cls) {
        T model;
        // A missing id yields a new default instance that is not stored, so each miss returns a
        // different object; if instantiation fails, the result is null.
        if (mCache.indexOfKey(id) >= 0) {
            model = (T) mCache.get(id);
        } else {
            try {
                model = cls.newInstance();
            } catch (Exception e) {
                model = null;
                Log.e(TAG, "Load model from memory failed!", e);
            }
        }

        return model;
    }

    @Override
    public void save(int id, Models.Model model) {
        mCache.put(id, model);
    }

    @Override
    public void delete(int id) {
        mCache.delete(id);
    }

    @Override
    public void update(int id, Models.Model model) {
        mCache.put(id, model);
    }

    /**
     * Lets callers tell a real cached entry apart from the default instance that get returns on a
     * miss.
     */
    public boolean hasModel(int id) {
        return mCache.indexOfKey(id) >= 0;
    }
}
