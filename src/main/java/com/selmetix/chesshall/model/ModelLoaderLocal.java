/*
 * Combines the memory and disk loaders into one loader, choosing where each model class lives from
 * its annotations: MemModel, DiskModel or MemDiskModel, with both stores as the default. In the
 * combined case, memory acts as a cache in front of disk and is filled on first read. Every public
 * operation holds one lock, so calls from different threads run one at a time.
 */
package com.selmetix.chesshall.model;

import java.lang.annotation.Annotation;

/**
 * 本地加载器
 */
public class ModelLoaderLocal implements ILocalLoader {
    private static final int TYPE_MEM = 1;
    private static final int TYPE_DISK = 2;
    private static final int TYPE_MEM_DISK = 3;

    private Object lock = new Object();
    private ModelLoaderDisk mLoaderDisk;
    private ModelLoaderMem mLoaderMem;

    ModelLoaderLocal() {
        mLoaderDisk = new ModelLoaderDisk();
        mLoaderMem = new ModelLoaderMem();
    }

    public ModelLoaderDisk getDiskLoader() {
        return mLoaderDisk;
    }

    public ModelLoaderMem getMemLoader() {
        return mLoaderMem;
    }

    @Override
    public <T extends Models.Model> T get(int id, Class<T> cls) {
        synchronized (lock) {
            T model = null;
            int type = getModelType(cls);
            switch (type) {
                case TYPE_MEM:
                    model = mLoaderMem.get(id, cls);
                    break;
                case TYPE_DISK:
                    model = mLoaderDisk.get(id, cls);
                    break;
                case TYPE_MEM_DISK:
                    // Memory is checked first; a disk hit is copied into memory so later reads
                    // skip the file.
                    if (mLoaderMem.hasModel(id)) {
                        model = mLoaderMem.get(id, cls);
                    } else {
                        model = mLoaderDisk.get(id, cls);
                        if (model != null) {
                            mLoaderMem.save(id, model);
                        }
                    }
                    // As a last resort, a default instance is created and cached in memory only,
                    // so repeated reads return the same object; a failed instantiation is ignored
                    // and null is returned.
                    if (model == null) {
                        //兜底
                        try {
                            model = cls.newInstance();
                            mLoaderMem.save(id, model);
                        } catch (Exception e) { }
                    }
                    break;
            }

            return model;
        }
    }

    @Override
    public void save(int id, Models.Model model) {
        synchronized (lock) {
            // The storage target is chosen from the model's runtime class, not from any declared
            // type.
            int type = getModelType(model.getClass());
            switch (type) {
                case TYPE_MEM:
                    mLoaderMem.save(id, model);
                    break;
                case TYPE_DISK:
                    mLoaderDisk.save(id, model);
                    break;
                case TYPE_MEM_DISK:
                    mLoaderMem.save(id, model);
                    mLoaderDisk.save(id, model);
                    break;
            }
        }
    }

    @Override
    public void delete(int id) {
        synchronized (lock) {
            // Delete clears both stores whatever the class's storage type, since it only receives
            // the id.
            mLoaderMem.delete(id);
            mLoaderDisk.delete(id);
        }
    }

    @Override
    public void update(int id, Models.Model model) {
        save(id, model);
    }

    /**
     * Returns the type for the first of the three storage annotations found on the class; a class
     * carrying none of them gets TYPE_MEM_DISK.
     */
    private int getModelType(Class<?> cls) {
        int type = TYPE_MEM_DISK;
        Annotation[] annotations = cls.getAnnotations();
        if (annotations != null && annotations.length > 0) {
            for (Annotation a : annotations) {
                if (a instanceof MemModel) {
                    type = TYPE_MEM;
                    break;
                } else if (a instanceof DiskModel) {
                    type = TYPE_DISK;
                    break;
                } else if (a instanceof MemDiskModel) {
                    type = TYPE_MEM_DISK;
                    break;
                }
            }
        }

        return type;
    }
}
