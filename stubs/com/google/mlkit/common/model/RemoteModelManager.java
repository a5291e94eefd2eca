/*
 * Stand-in for ML Kit's RemoteModelManager (ML Kit's model server can't be reached here): a
 * download records the model as downloaded for the process, a deletion forgets it.
 */
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteModelManager {

    private static final RemoteModelManager INSTANCE = new RemoteModelManager();

    private final Set<RemoteModel> downloadedModels = ConcurrentHashMap.newKeySet();

    private RemoteModelManager() {
    }

    public static RemoteModelManager getInstance() {
        return INSTANCE;
    }

    public Task<Void> download(RemoteModel model, DownloadConditions conditions) {
        // This completes at once with no fetch, unlike ML Kit, which downloads the model.
        downloadedModels.add(model);
        return Tasks.forResult(null);
    }

    public Task<Void> deleteDownloadedModel(RemoteModel model) {
        downloadedModels.remove(model);
        return Tasks.forResult(null);
    }

    public <T extends RemoteModel> Task<Set<T>> getDownloadedModels(Class<T> modelClass) {
        Set<T> models = new HashSet<>();
        for (RemoteModel model : downloadedModels) {
            if (modelClass.isInstance(model)) {
                models.add(modelClass.cast(model));
            }
        }
        return Tasks.forResult(models);
    }
}
