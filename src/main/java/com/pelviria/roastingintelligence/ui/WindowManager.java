package com.pelviria.roastingintelligence.ui;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.event.EventHandler;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Registry of the application's secondary windows by id, used on the FX thread. A window may
 * open only while no other window with its id is showing and the registry is not locked.
 */
public final class WindowManager {
    private static final WindowManager INSTANCE = new WindowManager();

    private final Map<String, Window> windows = new LinkedHashMap<>();

    private boolean locked = false;

    private WindowManager() {
    }

    public static WindowManager get() {
        return INSTANCE;
    }

    /**
     * @return true when the caller may show the window now; the entry is dropped when it hides
     */
    public boolean register(Window window, String id) {
        Window registered = windows.get(id);
        if (locked || (registered != null && registered.isShowing())) {
            return false;
        }
        windows.put(id, window);
        window.addEventHandler(WindowEvent.WINDOW_HIDDEN, new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                windows.remove(id, window);
                window.removeEventHandler(WindowEvent.WINDOW_HIDDEN, this);
            }
        });
        return true;
    }

    public Collection<? extends Window> showingWindows() {
        return windows.values().stream().filter(Window::isShowing).collect(Collectors.toList());
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }
}
