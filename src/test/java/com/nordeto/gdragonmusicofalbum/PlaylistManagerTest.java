/*
 * Runs each album's playlist manager by calling its onHandleIntent through reflection and idling
 * the main looper so local broadcasts arrive. It then checks the broadcast action, the STATUS
 * extra, and the status the service reports through its static status method. Each service keeps
 * its current playlist in a static Playlist field, found by type, and the tests check that a
 * loaded or expanded playlist is also put in AudioService.playlist. Reflection fills every
 * non-static field of Playlist and AudioItem, so the save/load and expand checks cover fields
 * without naming them; only the per-service list of copied settings is named.
 */
package com.nordeto.gdragonmusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives each playlist manager through its intents. Intents are handled on the test thread, as
 * the worker thread would; CANCEL goes through onStartCommand, as it does on the main thread.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.nordeto.gdragonmusicofalbum.PlaylistManager.extra.";

    /** service, its status method, the settings it copies into its expander */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> services() {
        // Columns are the service class, the name of its static status method taking a
        // ContextWrapper, and the space-separated Playlist fields its expander copies from the
        // current playlist.
        return Arrays.asList(new Object[][] {
            {Audio471013_PlaylistManager.class, "readStatus", "looping auxiliaryInfo albumName albumArtist"},
            {Audio472452_PlaylistManager.class, "getStatus", "locations basePath baseUrl defaultTrackType"},
            {Audio472455_PlaylistManager.class, "getStatus", "baseUrl version language created"},
            {Audio472457_PlaylistManager.class, "readStatus", "author created info updated"},
            {Audio472459_PlaylistManager.class, "readStatus", "createdTime category modifiedTime description"},
            {Audio472461_PlaylistManager.class, "readStatus", "type category description artwork"},
        });
    }

    private final Class<? extends IntentService> cls;
    private final String statusMethod;
    private final List<String> copied;
    private final String album;
    private final String prefix;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private ServiceController<? extends IntentService> controller;

    public PlaylistManagerTest(Class<? extends IntentService> cls, String statusMethod, String copied) {
        this.cls = cls;
        this.statusMethod = statusMethod;
        this.copied = Arrays.asList(copied.split(" "));
        // The first 11 characters of the class name give the album: Audio471013 from
        // Audio471013_PlaylistManager. Resource names and action prefixes are built from it.
        album = cls.getSimpleName().substring(0, 11);
        prefix = "com.nordeto.gdragonmusicofalbum." + album + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the static current playlist and AudioService.playlist, which would otherwise
        // carry over between parameterised runs.
        currentPlaylist().set(null, null);
        AudioService.playlist = null;
        Host.reset();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs only onCreate; intents are then handed to onHandleIntent directly rather
        // than through the worker thread.
        controller = Robolectric.buildService(cls).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void saveThenLoadKeepsEveryField() throws Exception {
        Playlist template = template();
        currentPlaylist().set(null, template);
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        assertEquals("saved", last().getStringExtra(EXTRA + "FILENAME"));

        // Clearing the current playlist shows that the load fills it from the file and not from
        // memory.
        currentPlaylist().set(null, null);
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "saved"));
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        assertEquals(template.id, last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The loaded playlist is the same instance as both the current one and AudioService's.
        assertSame(currentPlaylist().get(null), AudioService.playlist);
        assertFields(template, AudioService.playlist);
    }

    @Test
    public void loadFailures() throws Exception {
        new Playlist.PlaylistLoader(template()).save(app, "old");
        // Sleeping past the 1 ms MAX_AGE makes the file stale by the time LOAD reads it.
        Thread.sleep(5);
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing"));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // A read of /proc/self/mem at offset 0 fails with an I/O error.
        Files.createSymbolicLink(new File(app.getFilesDir(), "unreadable").toPath(), Paths.get("/proc/self/mem"));
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "unreadable"));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        // A file that exists but holds no playlist gives ERROR_LOADING, not NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput("junk", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "junk"));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        // An empty name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED, and leaves both
        // playlists null.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING);
        assertEquals(null, AudioService.playlist);
        assertEquals(null, currentPlaylist().get(null));
    }

    @Test
    public void expandThenSave() throws Exception {
        Playlist template = template();
        currentPlaylist().set(null, template);
        handle(expandIntent(array("files")).putExtra(EXTRA + "FILENAME", "expanded")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Expanding with SAVE_AFTER_EXPANDING sends exactly two broadcasts, EXPANDED and then
        // SAVED.
        assertEquals(2, broadcasts.size());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(template.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        assertSame(currentPlaylist().get(null), AudioService.playlist);

        // Expected playlist: the template's id and title, the copied settings, and one track per
        // entry in the files array.
        Playlist expected = new Playlist(template.id, template.title);
        for (String name : copied) {
            Field field = Playlist.class.getDeclaredField(name);
            field.set(expected, field.get(template));
        }
        Resources res = app.getResources();
        String[] files = res.getStringArray(array("files"));
        for (int i = 0; i < files.length; i++) {
            AudioItem item = new AudioItem();
            item.path = files[i];
            // Title, description and type are read per index from the album's arrays, and audioId
            // is the index.
            item.title = res.getStringArray(array("titles"))[i];
            item.description = res.getStringArray(array("descriptions"))[i];
            item.category = res.getStringArray(array("types"))[i];
            item.audioId = i;
            expected.tracks.add(item);
        }
        assertFields(expected, (Playlist) currentPlaylist().get(null));
        // Loading the saved file gives the same fields, so the save kept the whole expansion.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "expanded"));
        assertFields(expected, AudioService.playlist);
    }

    @Test
    public void expandMoreFilesThanTitles() throws Exception {
        currentPlaylist().set(null, template());
        // A files array longer than the album's title arrays: tracks past their end get a null
        // title, description and category, while audioId keeps counting.
        handle(expandIntent(android.R.array.emailAddressTypes));
        assertBroadcast("PLAYLIST_EXPANDED", PlaylistStatus.EXPANDED);
        List<AudioItem> tracks = ((Playlist) currentPlaylist().get(null)).tracks;
        assertEquals(app.getResources().getStringArray(android.R.array.emailAddressTypes).length, tracks.size());
        AudioItem extra = tracks.get(tracks.size() - 1);
        assertEquals(Arrays.asList(null, null, null, tracks.size() - 1),
                Arrays.asList(extra.title, extra.description, extra.category, extra.audioId));
    }

    @Test
    public void expandWithoutPlaylist() throws Exception {
        handle(expandIntent(array("files")));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
        // With no current playlist, the error carries no PLAYLIST_ID.
        assertEquals(null, last().getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void cancel() throws Exception {
        Playlist template = template();
        currentPlaylist().set(null, template);
        // CANCEL goes through onStartCommand, as on the main thread, so it lands before the next
        // handled intent.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        handle(expandIntent(array("files")));
        // The cancelled expand sends only its ERROR.
        assertEquals(1, broadcasts.size());
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(template.id, last().getStringExtra(EXTRA + "PLAYLIST_ID"));

        // The cancel still applies to the following LOAD, which leaves the current playlist
        // untouched.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "any"));
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertSame(template, currentPlaylist().get(null));
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, app, cls);
    }

    private Intent expandIntent(int filesResId) {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", filesResId)
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
    }

    private int array(String name) {
        // Resource names are the lowercased album plus "_" and the name, such as
        // audio471013_files; getIdentifier returns 0 when there is none.
        return app.getResources().getIdentifier(album.toLowerCase() + "_" + name, "array", app.getPackageName());
    }

    private void handle(Intent intent) throws Exception {
        broadcasts.clear();
        // Clears broadcasts first, so last() and the size checks see only this intent's
        // broadcasts. The protected onHandleIntent is reachable by reflection from the same
        // package.
        cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(controller.get(), intent);
        // Idling the main looper delivers the local broadcasts that the handler queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** Checks the last broadcast, the status it carries and the status the service keeps. */
    private void assertBroadcast(String name, PlaylistStatus status) throws Exception {
        assertEquals(prefix + "broadcast." + name, last().getAction());
        // The STATUS extra is checked only when present, while the status the service keeps is
        // always checked.
        if (last().hasExtra(EXTRA + "STATUS")) {
            assertEquals(status.name(), last().getStringExtra(EXTRA + "STATUS"));
        }
        // The status method is static, so invoke gets null for the instance.
        assertEquals(status, cls.getDeclaredMethod(statusMethod, ContextWrapper.class).invoke(null, app));
    }

    /** the service's static current playlist */
    private Field currentPlaylist() {
        for (Field field : cls.getDeclaredFields()) {
            // The first field of type Playlist is taken as the current playlist; setAccessible
            // lets a private field be read and set.
            if (field.getType() == Playlist.class) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new AssertionError();
    }

    /** A playlist with every field set, and one track. */
    private static Playlist template() throws Exception {
        // The null id and title are overwritten by fill with "id-value" and "title-value".
        Playlist playlist = fill(new Playlist(null, null));
        playlist.tracks.add(fill(new AudioItem()));
        return playlist;
    }

    private static <T> T fill(T object) throws Exception {
        for (Field field : fields(object.getClass())) {
            if (field.getType() == String.class) {
                // Strings get their name plus "-value", such as "title-value". Booleans get true
                // and other non-list fields the name's length, so audioId gets 7. Lists are left
                // as they are.
                field.set(object, field.getName() + "-value");
            } else if (field.getType() != List.class) {
                field.set(object, field.getType() == boolean.class ? (Object) true : field.getName().length());
            }
        }
        return object;
    }

    private static void assertFields(Object expected, Object actual) throws Exception {
        for (Field field : fields(expected.getClass())) {
            // Lists are compared by size and then item by item, recursing into each item's fields.
            if (field.getType() == List.class) {
                List<?> expectedItems = (List<?>) field.get(expected);
                List<?> actualItems = (List<?>) field.get(actual);
                assertEquals(expectedItems.size(), actualItems.size());
                for (int i = 0; i < expectedItems.size(); i++) {
                    assertFields(expectedItems.get(i), actualItems.get(i));
                }
            } else {
                // Other fields are compared with equals, using the field name as the failure
                // message.
                assertEquals(field.getName(), field.get(expected), field.get(actual));
            }
        }
    }

    private static List<Field> fields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Field field : cls.getDeclaredFields()) {
            // Static fields are skipped, so constants and shared state are neither filled nor
            // compared.
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }
}
