/*
 * Wraps ML Kit language identification, translation and translation-model management behind
 * Recognizer, and reports each result asynchronously through an OperationCallback. Language tags
 * from JavaScript are normalized with TranslateLanguage.fromLanguageTag before models are
 * downloaded, deleted or used. Replies describe languages as LanguageModel JSON objects with code,
 * English display name and, for identification candidates, confidence. translate runs only when
 * both models are already on the device, so downloadModel must come first. The identifier created
 * by the latest identifyLanguage call is kept so release can close it.
 */
package io.belrero.mlcordovaplugin.translation;

import android.content.Context;

import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.languageid.IdentifiedLanguage;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApperyioTranslator implements Recognizer {
    /**
     * Key wrapping the model list in the getDownloadedModels reply.
     */
    private static final String JSON_KEY_MODELS = "translateModels";

    /**
     * Key wrapping the language list in the getSupportedLanguages reply.
     */
    private static final String JSON_KEY_LANGUAGES = "languages";

    /**
     * Holds the client from the latest identifyLanguage call, for release to close.
     */
    private LanguageIdentifier identifier;

    @Override
    public void runRecognition(Context context, JSONArray input, OperationCallback callback) throws JSONException, IllegalArgumentException {
        String text = input.getString(0);
        String fromLanguage = input.getString(1);
        String toLanguage = input.getString(2);

        translate(text, fromLanguage, toLanguage, callback);
    }

    void identifyLanguage(JSONArray data, OperationCallback callback) throws JSONException, IllegalArgumentException {
        String text = data.getString(0);
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("Text is null or empty");
        }

        // Optional arguments: index 1 asks for every candidate language, and index 2 gives a
        // confidence threshold.
        boolean multipleLanguages = data.optBoolean(1, false);
        double confidence = data.optDouble(2, 0.5d);
        // Thresholds outside 0 to 1 fall back to 0.5, e.g. 1.5 becomes 0.5f and 0.8 stays 0.8f.
        float confidenceThreshold = confidence >= 0 && confidence <= 1 ? (float) confidence : 0.5f;

        final LanguageIdentificationOptions options = new LanguageIdentificationOptions.Builder().setConfidenceThreshold(confidenceThreshold).build();
        identifier = LanguageIdentification.getClient(options);

        // Filled in the success listener of whichever branch runs and sent as the reply.
        final JSONArray jsonArray = new JSONArray();
        if (multipleLanguages) {
            identifier.identifyPossibleLanguages(text)
                    .addOnSuccessListener(identifiedLanguages -> {
                        try {
                            for (IdentifiedLanguage language : identifiedLanguages) {
                                // Each candidate becomes a JSON object carrying its tag, English
                                // name and confidence.
                                final LanguageModel languageModel = LanguageModel.initWithTag(language.getLanguageTag(),
                                        language.getConfidence());

                                jsonArray.put(languageModel.toJson());
                            }

                            callback.onSuccess(jsonArray);
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                            callback.onFailure(jsonException);
                        }
                    })
                    .addOnFailureListener(e -> {
                        e.printStackTrace();
                        callback.onFailure(e);
                    });
        } else {
            identifier.identifyLanguage(text)
                    .addOnSuccessListener(languageTag -> {
                        // The tag "und" is answered as a failure rather than returned as a
                        // language.
                        if (!languageTag.equals("und")) {
                            try {
                                // Single-language results carry no confidence, so the entry has no
                                // confidence field.
                                LanguageModel languageModel = LanguageModel.initWithTag(languageTag);
                                jsonArray.put(languageModel.toJson());
                                callback.onSuccess(jsonArray);
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                                callback.onFailure(jsonException);
                            }
                        } else {
                            callback.onFailure(new Throwable("Unable to identify language"));
                        }
                    })
                    .addOnFailureListener(e -> {
                        e.printStackTrace();
                        callback.onFailure(e);
                    });
        }
    }

    /**
     * Replies with an object holding a translateModels array, with one LanguageModel entry for
     * each downloaded translation model.
     */
    void getDownloadedModels(OperationCallback callback) {
        RemoteModelManager modelManager = RemoteModelManager.getInstance();
        modelManager.getDownloadedModels(TranslateRemoteModel.class).addOnSuccessListener(remoteModels -> {
            try {
                final JSONObject jsonObject = new JSONObject();
                final JSONArray jsonArray = new JSONArray();
                jsonObject.put(JSON_KEY_MODELS, jsonArray);

                for (TranslateRemoteModel model : remoteModels) {
                    // getLanguage gives the model's ML Kit code, which is described as a tag.
                    LanguageModel languageModel = LanguageModel.initWithTag(model.getLanguage());
                    jsonArray.put(languageModel.toJson());
                }

                callback.onSuccess(jsonObject);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                callback.onFailure(jsonException);
            }
        })
                .addOnFailureListener(e -> {
                    e.printStackTrace();
                    callback.onFailure(e);
                });
    }

    void downloadModel(String languageCode, final OperationCallback callback) {
        // The model is the tag's normalized code, as deleteModel and translate use; the reply keeps
        // the original tag.
        final String modelCode = TranslateLanguage.fromLanguageTag(languageCode);
        if (modelCode == null) {
            callback.onFailure(new Throwable("Unsupported language"));
            return;
        }

        // Built with no requirement set on the builder.
        final DownloadConditions conditions = new DownloadConditions.Builder().build();
        final RemoteModelManager modelManager = RemoteModelManager.getInstance();
        modelManager.download(getModel(modelCode), conditions)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        try {
                            // The reply uses the caller's original tag, not the normalized code.
                            LanguageModel languageModel = LanguageModel.initWithTag(languageCode);
                            callback.onSuccess(languageModel.toJson());
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                            // The download itself succeeded, so a JSON failure is still answered
                            // as success, just with no body.
                            callback.onSuccess();
                        }
                    } else {
                        callback.onFailure(new Throwable("Could not download language model"));
                    }
                })
                .addOnFailureListener(e -> {
                    // The complete listener has already answered the failure.
                    e.printStackTrace();
                });
    }

    void deleteModel(final String languageCode, final OperationCallback callback) {
        final String modelCode = TranslateLanguage.fromLanguageTag(languageCode);
        if (modelCode == null) {
            callback.onFailure(new Throwable("Unsupported language"));
            return;
        }

        final RemoteModelManager modelManager = RemoteModelManager.getInstance();
        // As in downloadModel, the model is built from the normalized code.
        final TranslateRemoteModel model = getModel(modelCode);
        // Success or failure is answered only in the complete listener; the failure listener only
        // logs.
        modelManager.deleteDownloadedModel(model)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        try {
                            LanguageModel languageModel = LanguageModel.initWithTag(languageCode);
                            callback.onSuccess(languageModel.toJson());
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                            callback.onSuccess();
                        }
                    } else {
                        callback.onFailure(new Throwable("Could not delete language model"));
                    }
                }).addOnFailureListener(e -> {
            // The complete listener has already answered the failure.
            e.printStackTrace();
        });
    }

    /**
     * Built synchronously from TranslateLanguage.getAllLanguages, so the callback is answered
     * before the method returns.
     */
    void getSupportedLanguages(final OperationCallback callback) {
        try {
            JSONObject json = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            json.put(JSON_KEY_LANGUAGES, jsonArray);

            for (String languageCode : TranslateLanguage.getAllLanguages()) {
                jsonArray.put(LanguageModel.initWithTag(languageCode).toJson());
            }

            callback.onSuccess(json);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            callback.onFailure(jsonException);
        }
    }

    public void translate(String text, String fromLanguage, String toLanguage, OperationCallback callback) {
        // Null arguments or empty text fail before any ML Kit call is made.
        if (toLanguage == null || fromLanguage == null || text == null || text.isEmpty()) {
            callback.onFailure(new Throwable("Invalid parameters"));
            return;
        }

        final String sourceModel = TranslateLanguage.fromLanguageTag(fromLanguage);
        if (sourceModel == null) {
            callback.onFailure(new Throwable("Unsupported source language"));
            return;
        }

        final String targetModel = TranslateLanguage.fromLanguageTag(toLanguage);
        if (targetModel == null) {
            callback.onFailure(new Throwable("Unsupported target language"));
            return;
        }

        final RemoteModelManager modelManager = RemoteModelManager.getInstance();
        // Downloaded models are listed first to check that both languages are available.
        modelManager.getDownloadedModels(TranslateRemoteModel.class)
                .addOnSuccessListener(remoteModels -> {
                    final ArrayList<String> modelLanguageCodes = new ArrayList<>();

                    for (TranslateRemoteModel model : remoteModels) {
                        modelLanguageCodes.add(model.getLanguage());
                    }

                    // Translation is attempted only when both models are already on the device, so
                    // no download is triggered here; the normalized codes are compared with
                    // downloaded model codes.
                    if (modelLanguageCodes.contains(sourceModel) && modelLanguageCodes.contains(targetModel)) {
                        final TranslatorOptions options = new TranslatorOptions.Builder()
                                .setSourceLanguage(sourceModel)
                                .setTargetLanguage(targetModel)
                                .build();
                        final Translator translator = Translation.getClient(options);
                        translator.translate(text)
                                .addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        try {
                                            JSONObject translation = new JSONObject();
                                            // A null task result is sent as an empty string.
                                            translation.put("translation", task.getResult() != null ? task.getResult() : "");
                                            callback.onSuccess(translation);
                                        } catch (JSONException jsonException) {
                                            jsonException.printStackTrace();
                                            callback.onFailure(new Throwable("Unable to translate text"));
                                        }
                                    } else {
                                        callback.onFailure(new Throwable("Translation failed"));
                                    }

                                    // Closed after the reply is sent, whether the task succeeded
                                    // or not.
                                    translator.close();
                                })
                                .addOnFailureListener(e -> {
                                    // The complete listener has already answered the failure.
                                    e.printStackTrace();
                                    translator.close();
                                });
                    } else {
                        callback.onFailure(new IllegalStateException("Missing translate model, it should be downloaded first"));
                    }
                })
                .addOnFailureListener(e -> {
                    e.printStackTrace();
                    callback.onFailure(e);
                });
    }

    /**
     * Expects a code already normalized by fromLanguageTag.
     */
    private TranslateRemoteModel getModel(String languageCode) {
        return new TranslateRemoteModel.Builder(languageCode).build();
    }

    /**
     * Closes the identifier from the latest identifyLanguage call if there is one; translators are
     * closed inside translate.
     */
    @Override
    public void release() {
        if (identifier != null) {
            identifier.close();
        }
    }

    @Override
    public String getClassName() {
        return ApperyioTranslator.class.getName();
    }

    /**
     * One language as sent to JavaScript; instances come only from initWithTag.
     */
    static class LanguageModel {
        private String tag;
        private String displayableName;
        private Float confidence;

        private LanguageModel() {
        }

        public String getTag() {
            return tag;
        }

        public String getDisplayableName() {
            return displayableName;
        }

        public static LanguageModel initWithTag(String tag) {
            return initWithTag(tag, null);
        }

        public static LanguageModel initWithTag(String tag, Float confidence) {
            LanguageModel model = new LanguageModel();
            model.tag = tag;
            model.confidence = confidence;

            // The display name is the language in English, e.g. tag "es" gives "Spanish".
            final Locale locale = new Locale.Builder().setLanguageTag(tag).build();
            model.displayableName = locale.getDisplayLanguage(Locale.US);
            return model;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("displayableName", displayableName);
            // With a null confidence, put removes the key, so only identification candidates carry
            // a confidence field.
            json.put("confidence", confidence);
            json.put("code", tag);

            return json;
        }
    }
}
