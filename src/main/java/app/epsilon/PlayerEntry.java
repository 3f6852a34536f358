package app.epsilon;

import java.util.UUID;

/** One entry of the selection menu; pinned entries sort first. */
public record PlayerEntry(UUID uuid, String name, String title, boolean pinned, String permission) implements Shape6 {

}
