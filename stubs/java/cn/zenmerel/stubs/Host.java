package cn.zenmerel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * STAND-IN HOST (there is no phone here): runs the app under Robolectric with the stand-in update
 * server and stand-in devices, and plays the phone's user. It launches the launcher activity, then
 * reads one action per line from standard input, acts on the foreground activity or dialog, lets
 * the app run until its screen stops changing, and prints what follows.
 *
 * <p>Start: {@code mvn -q test-compile exec:java [-Dexec.args="s062 s088"]} (profiles in
 * stubs/devices; by default all). HOST_LOG=1 in the environment prints the app's log to stderr.
 * Actions: show | tap ID|TEXT | type ID TEXT | pick ID POSITION | menu ID|home | back | wait MS |
 * clip TEXT | device [ADDRESS] | server | shot FILE.png | quit. Lines starting with # are skipped.
 */
public final class Host {
    /**
     * Starts the stand-in update server, points the app at it through its "server" setting, turns
     * Bluetooth on and grants the permissions scanning needs. The tests' bench starts the same way.
     */
    public static StubServer prepare(Application app) throws IOException {
        StubServer server = new StubServer(Paths.get("stubs/server/server.txt"));
        String base = server.start();
        app.getSharedPreferences("jywebdata", Context.MODE_PRIVATE).edit().putString("server", base).commit();
        // Bluetooth is switched on through the shadow, and no enable request or user consent is
        // involved.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // These permissions are granted before launch without any prompt, so the app never shows
        // the system permission dialog that a device would show for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        return server;
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("host.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The phone (a 360 x 740 dp screen): one Robolectric run that lasts the whole session. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h740dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Phone {
        private static final Path STUBS = Paths.get("stubs");
        private final Application app = RuntimeEnvironment.getApplication();
        private final Map<String, StubDevice> devices = new LinkedHashMap<>();
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        private StubServer server;
        private int toastsBefore, toastsNow;

        @Test
        public void run() throws Exception {
            ShadowLog.stream = System.getenv("HOST_LOG") != null ? System.err : null;
            server = prepare(app);
            for (Path profile : profiles(System.getProperty("host.args", "").trim())) {
                if (Files.exists(profile)) {
                    StubDevice device = StubDevice.load(profile);
                    device.attach(app);
                    devices.put(device.address.toUpperCase(), device);
                } else {
                    say("no device profile " + profile + "; skipped");
                }
            }
            say("server " + app.getSharedPreferences("jywebdata", Context.MODE_PRIVATE).getString("server", "") + "; devices: " + devices.values().stream().map(d -> d.name + " " + d.address)
                    .collect(Collectors.joining(", ")));
            try {
                open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
                settle(0);
                say("ready: " + screenName());
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    say("> " + line);
                    if (line.equals("quit")) {
                        break;
                    }
                    try {
                        act(line);
                    } catch (Exception | AssertionError e) {
                        say("error: " + e);
                    }
                }
                if (stack.isEmpty()) {
                    say("the app has closed");
                }
            } finally {
                server.stop();
            }
        }

        private static List<Path> profiles(String args) throws Exception {
            if (!args.isEmpty()) {
                return Stream.of(args.split("\\s+")).map(a -> a.endsWith(".txt") ? Paths.get(a)
                        : STUBS.resolve("devices/" + a + ".txt")).collect(Collectors.toList());
            }
            try (Stream<Path> files = Files.list(STUBS.resolve("devices"))) {
                return files.filter(p -> p.toString().endsWith(".txt")).sorted().collect(Collectors.toList());
            }
        }

        private void act(String line) throws Exception {
            String action = line.split(" ")[0];
            String rest = line.substring(action.length()).trim();
            String[] args = rest.split(" ", 2);
            toastsBefore = toastsNow;
            toastsNow = shadowOf(app).getShownToasts().size();
            Dialog dialogBefore = dialog();
            long waitMs = 0;
            switch (action) {
                case "show": break;
                case "tap": tap(rest); break;
                // setText replaces the whole field at once, with no keyboard or key events, so a
                // TextWatcher sees one change instead of one per typed character.
                case "type": ((EditText) need(args[0], false)).setText(args.length > 1 ? args[1] : ""); break;
                // setSelection picks the item without opening the spinner's dropdown, as a user on
                // a device would have to.
                case "pick": ((Spinner) need(args[0], false)).setSelection(Integer.parseInt(args[1].trim())); break;
                case "menu": menu(rest); break;
                case "back": back(); break;
                case "wait": waitMs = Long.parseLong(rest); break;
                case "clip": app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("text", rest)); break;
                case "device":
                    StubDevice device = devices.get(rest.toUpperCase());
                    say(device != null ? device.describe().trim() : "devices: " + String.join(", ", devices.keySet()));
                    return;
                case "server": server.log().forEach(Phone::say); return;
                case "shot": shot(rest); return;
                default:
                    say("actions: show, tap ID|TEXT, type ID TEXT, pick ID POSITION, menu ID|home, back, wait MS,"
                            + " clip TEXT, device [ADDRESS], server, shot FILE.png, quit");
                    return;
            }
            settle(waitMs);
            Dialog dialog = stack.isEmpty() ? null : dialog();
            if (dialog != dialogBefore) {
                say(dialog == null ? "dialog closed" : "dialog opened: " + texts(dialog.getWindow().getDecorView()));
            }
            if (action.equals("show") && !stack.isEmpty()) {
                say(screen());
            }
            List<?> toasts = shadowOf(app).getShownToasts();
            for (int i = action.equals("show") ? toastsBefore : toastsNow; i < toasts.size(); i++) {
                say("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(i)), "text"));
            }
        }

        /**
         * Idles the main looper in real time until for 300 ms the screen has not changed and no other
         * thread ran app code (a server request, a device exchange); 5 s at most.
         */
        private void settle(long atLeastMs) throws Exception {
            long start = System.currentTimeMillis(), last = start, stableSince = start;
            for (String before = null; ; ) {
                Thread.sleep(10);
                long now = System.currentTimeMillis();
                // The main looper runs posted work only when idled here, by the real time since
                // the last pass, while other threads run freely; on a device it runs continuously.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
                navigate();
                if (stack.isEmpty()) {
                    return;
                }
                String state = screen() + shadowOf(app).getShownToasts().size();
                if (!state.equals(before) || busy()) {
                    before = state;
                    stableSince = now;
                }
                if (now - start >= atLeastMs && (now - stableSince >= 300 || now - start >= atLeastMs + 5000)) {
                    return;
                }
            }
        }

        private static boolean busy() {
            return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
                    && e.getKey().getState() == Thread.State.RUNNABLE && Stream.of(e.getValue()).anyMatch(frame ->
                    frame.getClassName().startsWith("cn.zenmerel.") || frame.getClassName().startsWith("com.pritetor.")));
        }

        /** Creates the activities the app started; destroys finished ones and resumes the one below. */
        private void navigate() throws Exception {
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() == null) {
                    // An intent with no explicit component is reported only and never resolved, so
                    // it is not opened even when one of the app's own intent filters would match
                    // it.
                    say("started outside the app: " + intent);
                    continue;
                }
                ActivityController<? extends Activity> below = stack.peek();
                below.pause();
                open(intent);
                below.stop();
                say("opened " + screenName());
            }
            while (!stack.isEmpty() && activity().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                done.pause();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
                done.stop().destroy();
                say("closed " + done.get().getClass().getSimpleName() + (stack.isEmpty() ? "" : "; now " + screenName()));
            }
        }

        private void open(Intent intent) throws Exception {
            stack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup());
        }

        private Activity activity() { return stack.peek().get(); }

        private String screenName() { return activity().getClass().getSimpleName(); }

        /** The top activity's open dialog, if any. */
        private Dialog dialog() {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                Context context = shown.get(i).getContext();
                while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                if (shown.get(i).isShowing() && context == activity()) {
                    return shown.get(i);
                }
            }
            return null;
        }

        /** The foreground window: the dialog's, else the activity's. */
        private View root() {
            Dialog dialog = dialog();
            return (dialog != null ? dialog.getWindow() : activity().getWindow()).getDecorView();
        }

        private String screen() {
            Toolbar toolbar = toolbar();
            CharSequence subtitle = toolbar == null ? null : toolbar.getSubtitle();
            StringBuilder out = new StringBuilder("screen " + screenName() + ": "
                    + (toolbar != null ? toolbar.getTitle() : activity().getTitle())
                    + (subtitle != null && subtitle.length() > 0 ? " / " + subtitle : ""));
            views(activity().getWindow().getDecorView(), out);
            List<String> items = new ArrayList<>();
            if (upButton() != null) {
                items.add("home (up)");
            }
            Menu menu = menu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    items.add(name(item.getItemId()) + " \"" + String.valueOf(item.getTitle()).replace("\r", "").replace('\n', ' ') + "\""
                            + (item.isEnabled() ? "" : " [disabled]"));
                }
            }
            out.append("\n  menu: ").append(items.isEmpty() ? "(none)" : String.join(", ", items));
            Dialog dialog = dialog();
            if (dialog != null) {
                views(dialog.getWindow().getDecorView(), out.append("\ndialog"));
            }
            return out.toString();
        }

        /** Each visible view with an id and what it shows, and list rows; the toolbar is in the header. */
        private void views(View view, StringBuilder out) {
            if (!view.isShown() || view instanceof Toolbar) {
                return;
            }
            String id = name(view.getId());
            String line = "\n  " + id + ": ", disabled = view.isEnabled() ? "" : " [disabled]";
            if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                out.append(line).append("item ").append(spinner.getSelectedItemPosition()).append(" \"")
                        .append(texts(spinner.getSelectedView())).append("\" of ").append(spinner.getCount()).append(disabled);
            } else if (view instanceof RecyclerView || view instanceof AbsListView) {
                RecyclerView.Adapter<?> adapter = view instanceof RecyclerView ? ((RecyclerView) view).getAdapter() : null;
                int count = view instanceof AbsListView ? ((AbsListView) view).getCount() : adapter == null ? 0 : adapter.getItemCount();
                out.append(line).append(count).append(" rows").append(disabled);
                for (View row : children(view)) {
                    int position = view instanceof RecyclerView ? ((RecyclerView) view).getChildAdapterPosition(row)
                            : ((AbsListView) view).getPositionForView(row);
                    out.append("\n    [").append(position).append("] ").append(texts(row));
                }
            } else if (view instanceof ViewGroup) {
                children(view).forEach(child -> views(child, out));
            } else if (id != null && (view instanceof TextView || view instanceof ProgressBar || view.isClickable())) {
                out.append(line).append(shows(view)).append(disabled);
            }
        }

        private static String shows(View view) {
            if (view instanceof CompoundButton) {
                CharSequence text = ((CompoundButton) view).getText();
                return (((CompoundButton) view).isChecked() ? "on" : "off") + (text.length() > 0 ? " \"" + text + "\"" : "");
            } else if (view instanceof TextView) {
                TextView text = (TextView) view;
                return "\"" + text.getText() + "\"" + (text.length() == 0 && text.getHint() != null ? " (hint \""
                        + text.getHint() + "\")" : "") + (view instanceof EditText ? " [field]" : "");
            } else if (view instanceof ProgressBar) {
                return ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
            }
            return "(" + view.getClass().getSimpleName() + ")";
        }

        /** The texts a row or window shows, " | " between them. */
        private static String texts(View view) {
            List<String> texts = new ArrayList<>();
            find(view, v -> {
                if (v instanceof CompoundButton || v instanceof TextView && ((TextView) v).length() > 0) {
                    texts.add(v instanceof CompoundButton ? shows(v) : ((TextView) v).getText().toString());
                }
                return false;
            });
            return String.join(" | ", texts);
        }

        private static List<View> children(View view) {
            List<View> children = new ArrayList<>();
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                children.add(((ViewGroup) view).getChildAt(i));
            }
            return children;
        }

        private String name(int id) {
            try {
                return id == View.NO_ID ? null : app.getResources().getResourceEntryName(id);
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** The first visible view (depth first) that passes the test. */
        @SuppressWarnings("unchecked")
        private static <T extends View> T find(View view, Predicate<View> test) {
            if (view == null || !view.isShown() || test.test(view)) {
                return view != null && view.isShown() ? (T) view : null;
            }
            for (View child : children(view)) {
                T found = find(child, test);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        /** The visible view with that id name, else the first that shows that text (one a tap reaches first, scrolling lists for a tap), else part of it. */
        private View need(String key, boolean tap) {
            Predicate<View> shows = v -> v instanceof TextView && key.contentEquals(((TextView) v).getText());
            View view = find(root(), v -> key.equals(name(v.getId())));
            view = view != null || !tap ? view : find(root(), v -> shows.test(v) && clickable(v) != null);
            view = view != null ? view : find(root(), shows);
            view = view != null || !tap ? view : scrollTo(shows);
            view = view != null ? view : find(root(), v -> v instanceof TextView && ((TextView) v).getText().toString().contains(key));
            if (view == null) {
                throw new IllegalArgumentException("no visible view with id or text \"" + key + "\"");
            }
            return view;
        }

        /** Scrolls each list of the window, as a user would, until one of its rows shows a matching view. */
        private View scrollTo(Predicate<View> shows) {
            List<RecyclerView> lists = new ArrayList<>();
            find(root(), v -> v instanceof RecyclerView && !lists.add((RecyclerView) v));
            for (RecyclerView list : lists) {
                for (int position = 0; list.getAdapter() != null && position < list.getAdapter().getItemCount(); position++) {
                    list.scrollToPosition(position);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    View view = find(list, shows);
                    if (view != null) {
                        return view;
                    }
                }
            }
            return null;
        }

        /** The list row or clickable view that holds the view, or null. */
        private static View clickable(View view) {
            for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                if (view.getParent() instanceof AdapterView && !(view.getParent() instanceof Spinner) || view.isClickable()) {
                    return view;
                }
            }
            return null;
        }

        private void tap(String key) {
            View view = need(key, true), target = clickable(view);
            if (target != null && target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                // performItemClick hands the row straight to the list's item click listener; no
                // touch reaches the row, and the row never shows a pressed or selected state.
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            target = target != null ? target : view;
            if (target.isEnabled()) {
                // performClick calls the click listener directly, with no touch events dispatched,
                // so an OnTouchListener or a pressed state never fires as it would for a finger on
                // a device.
                target.performClick();
            } else {
                say(key + " is disabled");
            }
        }

        private Toolbar toolbar() { return find(activity().getWindow().getDecorView(), v -> v instanceof Toolbar); }

        /** The options menu as the toolbar holds it, else as Robolectric recorded it. */
        private Menu menu() {
            Toolbar toolbar = toolbar();
            return toolbar != null ? toolbar.getMenu() : shadowOf(activity()).getOptionsMenu();
        }

        private View upButton() {
            Toolbar toolbar = toolbar();
            return toolbar == null || toolbar.getNavigationIcon() == null ? null
                    : find(toolbar, v -> v instanceof ImageButton && ((ImageButton) v).getDrawable() == toolbar.getNavigationIcon());
        }

        private void menu(String key) {
            View up = upButton();
            if (key.equals("home") && up != null) {
                up.performClick();
                return;
            }
            Menu menu = menu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && (key.equals(name(item.getItemId())) || key.contentEquals(item.getTitle()))) {
                    if (item.isEnabled()) {
                        // The item is selected without the overflow popup being opened, so an item
                        // that a device would hide in the overflow is chosen the same way as one
                        // shown on the toolbar.
                        activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                    } else {
                        say(key + " is disabled");
                    }
                    return;
                }
            }
            throw new IllegalArgumentException("no visible menu item " + key);
        }

        private void back() {
            if (dialog() != null) {
                // The dialog's onBackPressed is called directly, not reached through a BACK key
                // event, so dialog key listeners and onKeyDown overrides are skipped.
                dialog().onBackPressed();
            } else {
                // The activity's onBackPressed is called directly, not reached through a BACK key
                // event, so dispatchKeyEvent and onKeyDown overrides never see the key.
                activity().onBackPressed();
            }
        }

        /** A picture of the foreground window (a dialog is its own window). */
        private void shot(String file) throws Exception {
            View root = root();
            // A layout requested since the last frame is done first, so the picture shows the views as they are.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            say("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        }

        private static void say(String text) {
            System.out.println(text);
            System.out.flush();
        }
    }
}
