package com.belnovia.driver.stubs;

// Stands in for the phone's launcher and the car's head unit: the README's start command. It
// starts the backend stand-in, launches the app's launcher activity in Robolectric, activates it
// through the form, saves a PNG of each screen shown to target/screens/, then binds the car app
// service as the car host would (app-testing's fake host) and prints the car templates' texts.
// Not a test: it asserts nothing and is not named *Test, so the normal test run skips it.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.car.app.AppManager;
import androidx.car.app.CarAppService;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarText;
import androidx.car.app.model.Item;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import com.belnovia.driver.FoxDriverCarAppService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
public class StartApp {
    private final File screens = new File("target/screens");
    private int shot;

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(0);
        System.setProperty("belnovia.api", backend.baseUrl());
        FakeAndroidKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        screens.mkdirs();
        System.out.println("Backend stand-in: " + backend.baseUrl());

        // At process start the system creates the manifest's content providers (androidx.startup's,
        // which initialises WorkManager); Robolectric leaves that to its caller.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }

        // The launcher: the package's launch intent, resolved from the manifest.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        idle();
        save(activity, "activation");

        // The driver types the data file's code and taps the button.
        find(activity.getWindow().getDecorView(), EditText.class).setText(backend.activationCode());
        save(activity, "activation-code");
        for (Button button : all(activity.getWindow().getDecorView(), Button.class)) {
            if ("Aktywuj aplikację".equals(button.getText().toString())) button.performClick();
        }
        await(() -> texts(activity).contains("Synchronizacja danych jest aktywna.")
            || texts(activity).contains("Wyświetlam dane zapisane w telefonie.")
            || texts(activity).contains("Nie udało się połączyć z BelnoVia. Sprawdź internet."));
        save(activity, "main");
        System.out.println("Phone screen: " + texts(activity));

        // The car host binds the car app service and opens a session on the main display.
        CarAppService service = Robolectric.setupService(FoxDriverCarAppService.class);
        // The validator is built but its result is never used, so no host is checked. A car host
        // binding the real service is first checked against that validator by the library.
        service.createHostValidator();
        Session session = service.onCreateSession(SessionInfo.DEFAULT_SESSION_INFO);
        TestCarContext car = TestCarContext.createCarContext(context);
        new SessionController(session, car, new Intent()).moveToState(Lifecycle.State.RESUMED);
        Screen order = car.getCarService(TestScreenManager.class).getTop();
        Template template = template(car, order, "Pobieranie aktualnego zlecenia…");
        print("Car: " + order.getClass().getSimpleName(), template);

        // The host's part of a tap on "Punkty trasy", when the order offers it.
        if (template instanceof PaneTemplate) {
            for (Action action : ((PaneTemplate) template).getPane().getActions()) {
                if (!"Punkty trasy".equals(String.valueOf(action.getTitle()))) continue;
                action.getOnClickDelegate().sendClick(new OnDoneCallback() {});
                idle();
                Screen points = car.getCarService(TestScreenManager.class).getTop();
                print("Car: " + points.getClass().getSimpleName(), template(car, points, null));
            }
        }
        backend.stop();
        System.out.println("Screens saved to " + screens.getAbsolutePath());
    }

    /** Asks the fake host to redraw until the screen's template is other than the loading one. */
    private static Template template(TestCarContext car, Screen screen, String loading) throws Exception {
        ScreenController controller = new ScreenController(screen);
        Template[] latest = new Template[1];
        await(() -> {
            car.getCarService(AppManager.class).invalidate();
            List<Template> returned = controller.getTemplatesReturned();
            latest[0] = returned.isEmpty() ? null : returned.get(returned.size() - 1);
            return latest[0] != null && (loading == null || !(latest[0] instanceof MessageTemplate
                && loading.equals(String.valueOf(((MessageTemplate) latest[0]).getMessage()))));
        });
        return latest[0];
    }

    private static void print(String title, Template template) {
        System.out.println(title + " (" + template.getClass().getSimpleName() + ")");
        if (template instanceof MessageTemplate) {
            MessageTemplate message = (MessageTemplate) template;
            if (message.getHeader() != null) line("header", message.getHeader().getTitle());
            line("message", message.getMessage());
            for (Action action : message.getActions()) line("action", action.getTitle());
        } else if (template instanceof PaneTemplate) {
            PaneTemplate pane = (PaneTemplate) template;
            if (pane.getHeader() != null) line("header", pane.getHeader().getTitle());
            for (Row row : pane.getPane().getRows()) row(row);
            for (Action action : pane.getPane().getActions()) line("action", action.getTitle());
        } else if (template instanceof ListTemplate) {
            ListTemplate list = (ListTemplate) template;
            if (list.getHeader() != null) line("header", list.getHeader().getTitle());
            for (Item item : list.getSingleList().getItems()) if (item instanceof Row) row((Row) item);
        }
    }

    private static void row(Row row) {
        line("row", row.getTitle());
        for (CarText text : row.getTexts()) line("  text", text);
    }

    private static void line(String kind, CarText text) {
        if (text != null) System.out.println("  " + kind + ": " + text);
    }

    private void save(Activity activity, String name) throws Exception {
        idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : all(activity.getWindow().getDecorView(), TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        return all(root, type).get(0);
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Work runs on the app's own threads and posts back to the main looper: idle it until done. */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        System.out.println("(gave up waiting after 10 s)");
    }
}
