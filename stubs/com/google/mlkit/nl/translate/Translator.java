/*
 * Stand-in for ML Kit's Translator (ML Kit's models are not served here): hands the text on to
 * Debian's apertium, whose modes name languages by their three-letter codes ("eng-spa"). A pair
 * that apertium lacks fails the task.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Translator {

    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private final TranslatorOptions options;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    public Task<String> translate(String text) {
        return Tasks.call(EXECUTOR, () -> {
            String mode = iso3(options.getSourceLanguage()) + "-" + iso3(options.getTargetLanguage());
            // This needs the apertium program installed; ML Kit translates on the device.
            Process process = new ProcessBuilder("apertium", "-u", mode)
                    .redirectErrorStream(true)
                    .start();
            try (OutputStream input = process.getOutputStream()) {
                input.write(text.getBytes(StandardCharsets.UTF_8));
            }
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (process.waitFor() != 0) {
                throw new MlKitException(output);
            }
            return output;
        });
    }

    /**
     * apertium runs once per text, so nothing is held between calls.
     */
    public void close() {
    }

    private static String iso3(String language) {
        return new Locale(language).getISO3Language();
    }
}
