/*
 * Persists models as JSON files in the app's internal files directory, one file per id, named by
 * the id's decimal string. Reads fall back to a fresh default instance when no file exists, and
 * update just overwrites through save.
 */
package com.selmetix.chesshall.model;

import android.util.Log;

import com.selmetix.chesshall.util.JsonUtils;
import com.selmetix.chesshall.util.LocalStorage;

import java.io.File;

/**
 * 磁盘缓存加载
 */
public class ModelLoaderDisk implements ILocalLoader {
    private static final String TAG = ModelLoaderDisk.class.getSimpleName();

    ModelLoaderDisk() {
    }

    @Override
    public <T extends Models.Model> T get(int id, Class<T> cls) {
        T model = null;
        // Each id maps to one file; for example, id 42 becomes a file named "42", and save and
        // delete build the same path.
        File modelFile = new File(LocalStorage.getInternalFilesDir(), String.valueOf(id));
        if (modelFile.exists()) {
            String json = LocalStorage.read(modelFile);
            model = JsonUtils.fromJson(json, cls);
        } else {
            try {
                // A missing file is not treated as an error: the caller gets a default-constructed
                // model, or null if the class cannot be instantiated.
                model = cls.newInstance();
            } catch (Exception e) {
                Log.e(TAG, "Load model from disk failed!", e);
            }
        }

        return model;
    }

    @Override
    public void save(int id, Models.Model model) {
        File modelFile = new File(LocalStorage.getInternalFilesDir(), String.valueOf(id));
        LocalStorage.write(modelFile, JsonUtils.toJson(model));
    }

    @Override
    public void delete(int id) {
        File modelFile = new File(LocalStorage.getInternalFilesDir(), String.valueOf(id));
        LocalStorage.delete(modelFile);
    }

    @Override
    public void update(int id, Models.Model model) {
        save(id, model);
    }
}
