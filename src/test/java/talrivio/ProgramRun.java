package talrivio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Starts the program through TalriVio.main with the controller's stand-in, works its dialogs, catches its exit. */
abstract class ProgramRun {
    /**
     * Written by the thread that calls System.exit; volatile so that await on the test thread sees
     * the write.
     */
    static volatile Integer exitStatus;

    @BeforeAll
    static void catchExit() {
        System.setSecurityManager(new SecurityManager() {
            // Grants every other permission, so only exiting is blocked.
            @Override
            public void checkPermission(Permission permission) {
            }
            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }

    @AfterAll
    static void allowExit() {
        // Removes the manager, so the test JVM can exit normally afterwards.
        System.setSecurityManager(null);
    }

    /** settings of the stand-in as name, value pairs */
    static void start(String... settings) {
        // Settings come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) System.setProperty(settings[i], settings[i + 1]);
        TalriVio.main(new String[0]);
    }

    static TalriVio form() {
        return await(() -> showing(TalriVio.class).stream().findFirst().orElse(null));
    }

    /** the message of the option pane the program shows; its button is pressed and the program exits */
    static Object closeOptionPane() {
        JOptionPane pane = await(() -> showing(Window.class).stream().flatMap(w -> all(w, JOptionPane.class).stream())
            .findFirst().orElse(null));
        button(pane, "Close").doClick();
        // await returns only once exitStatus is non-null, so the message is read after the program
        // has exited.
        assertEquals(0, await(() -> exitStatus));
        return pane.getMessage();
    }

    static List<String> labels(Container container) {
        return all(container, JLabel.class).stream().map(JLabel::getText).toList();
    }

    static JButton button(Container container, String text) {
        // Only visible buttons count; returns null when no button has the text.
        return all(container, JButton.class).stream().filter(b -> b.isVisible() && b.getText().equals(text))
            .findFirst().orElse(null);
    }

    static <T> T await(Supplier<T> found) {
        // Polls every 50 ms for up to 20 s; a null result means the item has not shown yet.
        for (long until = System.currentTimeMillis() + 20000; System.currentTimeMillis() < until; ) {
            T t = found.get();
            if (t != null) return t;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait, so the test fails at once.
                break;
            }
        }
        return fail("not shown in time");
    }

    static <T extends Window> List<T> showing(Class<T> type) {
        List<T> windows = new ArrayList<>();
        for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) windows.add(type.cast(w));
        return windows;
    }

    static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            // Recurses into every container, so controls nested in panels are found too.
            if (c instanceof Container) found.addAll(all((Container) c, type));
        }
        return found;
    }
}
