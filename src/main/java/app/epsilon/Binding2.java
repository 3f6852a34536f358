package app.epsilon;

record Binding2(PlayerContext context, String name, Tag tag, boolean flag) {}
