/*
 * Runs the translation plugin's actions through a PluginHost.Session and checks each answer:
 * language identification with and without a confidence threshold, the supported language list,
 * model download, listing and deletion, translation, and the error text for bad input. The helpers
 * call and error execute one action and pick out the single result it adds to the session's result
 * list, so results are matched to calls by position. The last test builds the plugin by hand on a
 * held-back executor to check that two calls queued before either runs are each answered through
 * their own callback.
 */
package io.belrero.mlcordovaplugin.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.belrero.mlcordovaplugin.host.PluginHost;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApperyioMLCordovaPluginTest {

    /**
     * The sentence has no apostrophe, so it can be quoted inside the single-quoted JSON arrays
     * that the tests build around it.
     */
    private static final String GERMAN = "Das ist ein kleiner Satz auf Deutsch";

    private PluginHost.Session session;

    @Before
    public void setUp() throws Exception {
        session = new PluginHost.Session(ApperyioMLCordovaPlugin.class.getName());
    }

    /**
     * The list's size before execute is the index of the result this call adds, and awaitResults
     * waits until the list holds one more, with 30_000 as the given limit. execute must return
     * true, which means the action must be known.
     */
    private PluginResult call(String action, String args) throws Exception {
        int count = session.results.size();
        assertTrue(session.execute(action, new JSONArray(args)));
        session.awaitResults(count + 1, 30_000);
        return session.results.get(count);
    }

    /**
     * The status is compared by ordinal because PluginResult.getStatus returns the status as an
     * int.
     */
    private String error(String action, String args) throws Exception {
        PluginResult result = call(action, args);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    /**
     * Linear search for an entry whose code equals the given one exactly, so "en" does not match
     * an "en-GB" entry.
     */
    private static boolean hasCode(JSONArray languages, String code) throws Exception {
        for (int i = 0; i < languages.length(); i++) {
            if (languages.getJSONObject(i).getString("code").equals(code)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unknownActionReturnsFalse() throws Exception {
        // The plugin does not handle recognizeText, so execute returns false and no result is
        // awaited.
        assertFalse(session.execute("recognizeText", new JSONArray()));
    }

    @Test
    public void identifyLanguageNamesTheLanguageOfTheText() throws Exception {
        JSONArray languages = new JSONArray(call("identifyLanguage", "['" + GERMAN + "']").getMessage());
        // With only the text given, the answer is a one-entry array of name and code, without any
        // confidence field.
        assertEquals("[{\"displayableName\":\"German\",\"code\":\"de\"}]", languages.toString());
    }

    @Test
    public void identifyLanguageListsTheCandidatesAtOrAboveTheThreshold() throws Exception {
        // The extra arguments true and 0.1 ask for candidates at or above 0.1, each with its
        // confidence; entry 0 must be German.
        JSONObject german = new JSONArray(call("identifyLanguage", "['" + GERMAN + "', true, 0.1]").getMessage()).getJSONObject(0);
        assertEquals("de", german.getString("code"));
        assertTrue(german.getDouble("confidence") >= 0.1);
        // A threshold outside 0 to 1 stands for 0.5.
        assertTrue(hasCode(new JSONArray(call("identifyLanguage", "['" + GERMAN + "', true, 1.5]").getMessage()), "de"));
    }

    @Test
    public void identifyLanguageRefusesEmptyAndUndeterminedText() throws Exception {
        // An empty text is refused with one message, and text of digits alone, which names no
        // language, is refused with another.
        assertEquals("Invalid parameters", error("identifyLanguage", "['']"));
        assertEquals("Unable to identify language", error("identifyLanguage", "['1234 5678']"));
    }

    @Test
    public void getSupportedLanguagesNamesEveryLanguage() throws Exception {
        JSONArray languages = new JSONObject(call("getSupportedLanguages", "[]").getMessage()).getJSONArray("languages");
        // The answer keeps the list order: 59 entries with English as the twelfth, at index 11.
        assertEquals(59, languages.length());
        assertEquals("{\"displayableName\":\"English\",\"code\":\"en\"}", languages.getJSONObject(11).toString());
    }

    @Test
    public void modelsAreDownloadedListedAndDeleted() throws Exception {
        String spanish = "{\"displayableName\":\"Spanish\",\"code\":\"es\"}";
        // downloadModel and deleteModel both answer with the language's name and code; the listing
        // after the download must contain es, and the listing after the deletion must not.
        assertEquals(spanish, call("downloadModel", "['es']").getMessage());
        assertTrue(hasCode(new JSONObject(call("getDownloadedModels", "[]").getMessage()).getJSONArray("translateModels"), "es"));
        assertEquals(spanish, call("deleteModel", "['es']").getMessage());
        assertFalse(hasCode(new JSONObject(call("getDownloadedModels", "[]").getMessage()).getJSONArray("translateModels"), "es"));

        assertEquals("Unsupported language", error("downloadModel", "['xx']"));
        assertEquals("Unsupported language", error("deleteModel", "['xx']"));
    }

    @Test
    public void translateTranslatesWithDownloadedModels() throws Exception {
        call("downloadModel", "['en']");
        call("downloadModel", "['es']");
        assertEquals("{\"translation\":\"Hola Mundo\"}", call("translate", "['Hello world', 'en', 'es']").getMessage());
    }

    @Test
    public void translateRefusesMissingModelsUnsupportedLanguagesAndUnknownPairs() throws Exception {
        // Unknown codes are reported separately for the source and the target, and a pair whose
        // models are not downloaded gives its own message.
        assertEquals("Missing translate model, it should be downloaded first", error("translate", "['Bonjour', 'fr', 'it']"));
        assertEquals("Unsupported source language", error("translate", "['Hello', 'xx', 'es']"));
        assertEquals("Unsupported target language", error("translate", "['Hello', 'en', 'xx']"));
        call("downloadModel", "['en']");
        call("downloadModel", "['de']");
        // The failure is answered once.
        int count = session.results.size();
        assertEquals("Translation failed", error("translate", "['Hello', 'en', 'de']"));
        session.runFor(300);
        assertEquals(count + 1, session.results.size());
    }

    @Test
    public void aRegionalTagStandsForItsLanguagesModel() throws Exception {
        // The regional tag is reduced to its language: the model is listed as en, never as en-GB,
        // and en-US then uses it as the source.
        call("downloadModel", "['en-GB']");
        JSONArray models = new JSONObject(call("getDownloadedModels", "[]").getMessage()).getJSONArray("translateModels");
        assertTrue(hasCode(models, "en"));
        assertFalse(hasCode(models, "en-GB"));
        call("downloadModel", "['es']");
        assertEquals("{\"translation\":\"Hola Mundo\"}", call("translate", "['Hello world', 'en-US', 'es']").getMessage());
    }

    @Test
    public void callsMadeBeforeEarlierOnesRunAnswerTheirOwnCallers() throws Exception {
        // The pool runs nothing until both calls are made.
        CountDownLatch bothMade = new CountDownLatch(1);
        // The pool's single thread is held by the first task until the latch opens, so any work
        // the plugin hands to this pool waits behind it.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(() -> {
            try {
                bothMade.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        CordovaPlugin plugin = new ApperyioMLCordovaPlugin();
        // The plugin is built by hand over a CordovaInterfaceImpl that wraps this pool, so its
        // background work is queued on the blocked thread instead of the session's.
        plugin.privateInitialize(ApperyioMLCordovaPlugin.class.getName(), new CordovaInterfaceImpl(session.activity, pool), null, new CordovaPreferences());
        // merge concatenates a second answer for the same action, which makes the stored text
        // invalid JSON and fails the checks below.
        Map<String, String> answers = new ConcurrentHashMap<>();
        for (String action : new String[]{"getSupportedLanguages", "getDownloadedModels"}) {
            // Each call gets its own CallbackContext, which records messages under that call's
            // action, so an answer sent to the other caller lands under the other key.
            plugin.execute(action, new JSONArray(), new CallbackContext(action, null) {
                @Override
                public void sendPluginResult(PluginResult result) {
                    answers.merge(action, result.getMessage(), String::concat);
                }
            });
        }
        // Only now can the pool run the plugin's queued work, after both execute calls have
        // returned.
        bothMade.countDown();
        // Waits up to 1000 rounds of runFor(10) for both actions to answer.
        for (int i = 0; i < 1000 && answers.size() < 2; i++) {
            PluginHost.Session.runFor(10);
        }
        pool.shutdown();
        // Each key must hold exactly its own action's answer, parsed as a single JSON object.
        assertTrue(new JSONObject(answers.get("getSupportedLanguages")).has("languages"));
        assertTrue(new JSONObject(answers.get("getDownloadedModels")).has("translateModels"));
    }
}
