package app.epsilon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One per-player module of a CheckGroup. Each stage has a name and a slot; fromName gives the slot
 * bit of a name (0 for a name no stage has), which MessageQueue uses to group alerts by stage. A
 * stage takes paste events and keeps the reports it makes while it is started.
 */
public abstract class ProtocolStage {
    private static final Map<String, Integer> SLOT_BITS = new ConcurrentHashMap<>();

    protected final PlayerContext registry;

    private final String name;

    private final List<Report> reports = new CopyOnWriteArrayList<>();

    private volatile boolean running;

    protected ProtocolStage(PlayerContext registry, String name, int slot) {
        this.registry = registry;
        this.name = name;
        if (slot >= 0 && slot < Integer.SIZE) {
            SLOT_BITS.putIfAbsent(name, 1 << slot);
        }
    }

    static int fromName(String name) {
        return SLOT_BITS.getOrDefault(name, 0);
    }

    public String name() {
        return name;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    // Called when the player pastes the default text; a stage that checks pastes overrides it.
    public void pasteDefault() {
    }

    // Called when the player pastes a selection; a stage that checks pastes overrides it.
    public void pasteSelected() {
    }

    // Records a report at the given level; a stopped stage reports nothing.
    protected void reportWithLevel(String detail, Expression level) {
        if (running) {
            reports.add(new Report(detail, level));
        }
    }

    /** The reports made since the last call, oldest first. */
    public List<Report> takeReports() {
        List<Report> taken = new ArrayList<>();
        while (!reports.isEmpty()) {
            taken.add(reports.remove(0));
        }
        return taken;
    }

    public record Report(String detail, Expression level) {
    }
}
